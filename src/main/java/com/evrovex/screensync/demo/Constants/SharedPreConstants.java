/*
 * String keys for connection details, drawing and player colours, capture, camera, microphone and
 * push status flags, stored rectangle origins and permission state. Lookups match on the string
 * values, not the field names, so changing a value makes reads miss entries written under the old
 * one.
 */
package com.evrovex.screensync.demo.Constants;

public class SharedPreConstants {

    public static final String STRIKE_WIDTH_SCALE = "strike_width_scale";

    public static final String SOFT_CODE = "SoftCode";

    public static final String INTENT_IP = "intentIp";
    /**
     * INTENT_PORT and PINCODE both hold "PinCode", so they name one and the same entry; changing
     * one value alone splits them apart.
     */
    public static final String INTENT_PORT = "PinCode";

    public static final String SOCKET_CONNECT = "SocketConnect";

    public static final String DRAWING_BOARD = "DrawingBoard";
    public static final String PLAYER_COLOR = "PlayerColor";
    public static final String PLAYER_LIGHT_COLOR = "PlayerLightColor";
    public static final String PLAYER_LIGHT_CHECKED = "PLAYER_LIGHT_CHECKED";
    public static final String SCREEN_RECORD = "Record";

    public static final String PHYSICAL_SHOW_CAMERA_STATUS = "PhysicalShowCameraStatus";
    public static final String PHYSICAL_SHOW_MIKE_STATUS = "PhysicalShowMikeStatus";
    public static final String SCREEN_SAVE_FILE_FLAG = "ScreenCaptureSaveFileFlag";
    public static final String SCREEN_PUSH_STATUS = "ScreenPushStatus";

    public static final String SERVER_NAME_IS_NULL = "serverNameIsNull";

    public static final String ORIGIN_RECT_RIGHT_LEFT = "origin_rect_right_left";
    public static final String ORIGIN_RECT_BOTTOM_TOP = "origin_rect_bottom_top";

    public static final String PINCODE = "PinCode";
    public static final String HUAWEI_PERMISSION_STATUS = "huawei_permission_status";
    public static final String IS_PPT_HELPER_OPEN = "is_ppt_helper_open";
    public static final String RECEIVED_DEVICE_REQUEST_TIMES = "received_device_request_times";
}
