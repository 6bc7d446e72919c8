/*
 * Holds string constants, each serving as a distinct tag for a kind of app event such as device
 * connection, login state, file list refresh, SD card or recording changes and Wi-Fi status. A
 * tag's value can differ from its name, as REFRESH_DEVICE_FILE_LIST carries "REFRESH_FILE_LIST",
 * and the values mix upper and lower case, so code must compare the constants rather than retype
 * them.
 */
package com.dalrivo.smarthelmet.util;

public class EventBusTags {

    // 设备连接成功
    public static final String DEVICE_CONNECT_CHANGE = "DEVICE_CONNECT_CHANGE";

    // 正在连接设备
    public static final String DEVICE_CONNECTING = "DEVICE_CONNECTING";

    // 设备断开
    public static final String DEVICE_DISCONNECT = "DEVICE_DISCONNECT";

    // 登录成功
    public static final String SIGN_IN = "sign_in";

    // 注销登录
    public static final String LOGOUT = "logout";

    // 刷新个人中心
    public static final String REFRESH_ME = "refresh_me";

    // 文件列表刷新
    public static final String FILE_REFRESH = "FILE_REFRESH";

    // 文件删除
    public static final String FILE_DELETE = "FILE_DELETE";

    // 刷新文件列表
    public static final String REFRESH_DEVICE_FILE_LIST = "REFRESH_FILE_LIST";

    // 改变全选按钮状态
    public static final String CHANGE_SELECTED_ALL_STATUS = "EVENT_BUS_TAG_CHANGE_SELECTED_ALL_STATUS";

    // sd卡状态改变
    public static final String SD_CARD_STATUS_CHANGE = "SD_CARD_STATUS_CHANGE";

    // 录制状态改变
    public static final String RECORDING_STATE_CHANGE = "RECORDING_STATE_CHANGE";
    public static final String NET_WORK_WIFI_CONNECT = "NET_WORK_WIFI_CONNECT";
    public static final String WIFI_ERROR = "WIFI_ERROR";

    public static final String GET_FILE_LIST = "GET_FILE_LIST";
    public static final String RETURN_FILE_LIST = "RETURN_FILE_LIST";

}
