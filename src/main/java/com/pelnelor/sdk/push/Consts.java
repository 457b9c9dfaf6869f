/*
 * Compile-time constants shared across the SDK: server addresses, database name and version, and
 * intent action codes and bundle keys exchanged between PushAPI and the services. It also holds
 * timing values and negative ids for HTTP plugin requests.
 */
package com.pelnelor.sdk.push;

/**
 * 常量类
 */
@SuppressWarnings("unused")
public class Consts {
    public static final String
            server_api_url = "http://www.relay-server.example:808/api.htm",
            server_upload_url = "http://www.relay-server.example:808/upload_log_file.htm",
            server_push_offline_url = "http://www.relay-server.example:8889/pushOffline",
            server_im_offline_url = "http://www.relay-server.example:8889/imOffline",
            server_ws_url = "ws://www.relay-server.example:5226";

    /**
     * The upper-case names alias the lower-case address group above.
     */
    public static final String SERVER_API_URL = server_api_url;// SDK API地址
    public static final String SERVER_UPLOAD_URL = server_upload_url;// SDK 日志 上传地址
    public static final String SERVER_PUSH_OFFLINE_URL = server_push_offline_url;// SDK 推送离线消息查询地址
    public static final String SERVER_IM_OFFLINE_URL = server_im_offline_url;// SDK IM离线消息查询地址

    /**
     * Default address that MasterService assigns to mUrl in onCreate; redirect can replace it
     * later.
     */
    public static final String SERVER_WS_URL = "ws://203.0.113.10:5226/";

    /**
     * Used for both the app and SDK databases and for the provider, so all of them share one name
     * and version.
     */
    public static final String DB_NAME = "tgx_push.db";// 推送消息持久化数据库
    public static final int DB_VERSION = 1;// 数据库版本

    public static final int SDK_VERSION_CODE = 1;// SDK版本号
    /**
     * UI update codes run from 1 to 4, with UPDATEUI_SERVICE_END = 5 after the last.
     */
    public static final int
            UPDATEUI_SERVICE_DEBUG = 1,
            UPDATEUI_SERVICE_SET_DATA = 2,
            UPDATEUI_SERVICE_PUSH_DATA = 3,
            UPDATEUI_SERVICE_IM_DATA = 4,

            UPDATEUI_SERVICE_END = 5;// UI刷新

    /**
     * Codes travel under BUNDLE_KEY_ACTION; MasterService acts on 11, 12 and 13, and PushAPI also
     * sends 15, 18 and 19.
     */
    public static final int
            ACTION_RECEIVER_HANDLE = 10,
            ACTION_START_WORK = 11,
            ACTION_GET_CID = 12,
            ACTION_LOGIN = 13,
            ACTION_SET_DATA = 14,
            ACTION_SET_RECEIVER = 15,
            ACTION_END = 16,
            ACTION_RECEIVE_OFFLINE_PUSH = 17,
            ACTION_TAGS_SLOT = 18,
            ACTION_ADD_TAG = 19;// intent action

    /**
     * BUNDLE_KEY_UID carries the long uid that MasterService reads for login.
     */
    public static final String
            BUNDLE_KEY_ACTION = "_action",
            BUNDLE_KEY_TAGS = "_tags",
            BUNDLE_KEY_TUID = "_tuid",
            BUNDLE_KEY_UID = "_uid",
            BUNDLE_KEY_TARGET = "_target",
            BUNDLE_KEY_ORIGIN = "_origin",
            BUNDLE_KEY_MSG_GUID = "_msg_guid",
            BUNDLE_KEY_LOGCMD = "_log_cmd",
            BUNDLE_KEY_LOGLEVEL = "_log_level",
            BUNDLE_KEY_DATA = "_data",
            BUNDLE_KEY_RECEIVER_CLASS = "_receiver_class";// bundle key

    /**
     * Written as minutes times 60: 6*60 = 360, 41*60 = 2460 and 15*60 = 900.
     * MasterService.redirect adds REDIRECT_DELAY directly to System.currentTimeMillis() values.
     */
    public static final int
            RE_CONNECTION_DELAY = 3,
            HEART_BEAT_DELAY = 6 * 60,
            REFRESH_ENCODE_DELAY = 41 * 60,
            REDIRECT_DELAY = 15 * 60;// 时间参数


    /**
     * Kept negative, apart from the positive action and UI codes above.
     */
    public static final int
            HTTP_PLUGIN_SET_TAGS = -1,
            HTTP_PLUGIN_GET_UID = -2,
            HTTP_PLUGIN_GET_PUSH_OFFLINE_MSG = -3,
            HTTP_PLUGIN_GET_IM_OFFLINE_MSG = -4,
            HTTP_PLUGIN_UPLOAD_LOG = -5,
            HTTP_PLUGIN_REPORT_OFFLINE_TASKS = -6,
            HTTP_PLUGIN_TAGS_SLOT = -7;// SDK通讯ACTION ID（负数）

    public static final String
            TAG = "pushsdk";
    public static final String
            CLIENT_TYPE_ANDROID = "1",
            CLIENT_TYPE_IOS = "2",
            CLIENT_TYPE_JAVA = "3";

    public static final String CHARSET = "UTF-8";                   // 编码格式
    public static final String ALL_TAG = "*";                       // 全量TAG
    public static final String APK_ROOT_PATH = "/.data";            // 根路径
    public static final String APK_IMG_PATH = "";                   // img路径
    /**
     * Evaluates to /.data/db; CommonData.getSdkDb appends it to the external storage root.
     */
    public static final String APK_DB_PATH = APK_ROOT_PATH + "/db"; // 数据库路径

}
