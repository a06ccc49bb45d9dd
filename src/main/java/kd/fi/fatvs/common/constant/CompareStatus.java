/* How a skill index is compared with its alarm value, and the words for it in a warning. */
package kd.fi.fatvs.common.constant;

import kd.bos.dataentity.resource.ResManager;

public enum CompareStatus {
    HIGHER("1", "高于"),
    LOWER("2", "低于"),
    EQUAL("3", "等于");

    private final String code;
    private final String name;

    CompareStatus(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The words of the comparison with that code, or "" when there is none. */
    public static String getName(String code) {
        for (CompareStatus status : values()) {
            if (status.code.equals(code)) {
                return ResManager.loadKDString(status.name, "CompareStatus_" + code, "fi-fatvs-common");
            }
        }
        return "";
    }
}
