/* The interaction scene parameters of a generated video and their values. */
package kd.fi.fatvs.common.enums;

public enum InteractSceneParamEnum {
    WIDTH("width", 1920),
    HEIGHT("height", 1080),
    FPS("fps", 25);

    private final String name;
    private final int paramValue;

    InteractSceneParamEnum(String name, int paramValue) {
        this.name = name;
        this.paramValue = paramValue;
    }

    public int getParamValue() {
        return paramValue;
    }

    /** The parameter of that name, or null. */
    public static InteractSceneParamEnum getInteractSceneParamEnumByName(String name) {
        for (InteractSceneParamEnum param : values()) {
            if (param.name.equals(name)) {
                return param;
            }
        }
        return null;
    }
}
