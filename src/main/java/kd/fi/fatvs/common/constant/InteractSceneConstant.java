/* Constants of the interaction scene that a video is generated in. */
package kd.fi.fatvs.common.constant;

import java.util.List;

public class InteractSceneConstant {
    /** The scene parameters sent with every video request; each is an InteractSceneParamEnum name. */
    public static final List<String> PARAM_LIST = List.of("width", "height", "fps");
}
