/* The voice types of a digital employee, by the type value of its voice record. */
package kd.fi.fatvs.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum EmployeeVoiceTypeEnum {
    FEMALE("1", "女声"),
    MALE("2", "男声"),
    CHILD("3", "童声");

    private final String value;
    private final String name;

    EmployeeVoiceTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "EmployeeVoiceTypeEnum_" + value, "fi-fatvs-common");
    }

    /** The voice type of that value, or null when there is none. */
    public static EmployeeVoiceTypeEnum getEVoiceByValue(String value) {
        for (EmployeeVoiceTypeEnum voice : values()) {
            if (voice.value.equals(value)) {
                return voice;
            }
        }
        return null;
    }
}
