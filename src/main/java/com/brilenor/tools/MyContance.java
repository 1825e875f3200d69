/*
 * Holds the string keys and defaults that screens pass to Tool's preference helpers, the storage
 * folders, and the broadcast names that UpDateService and HomeActivity share.
 */
package com.brilenor.tools;

import android.os.Environment;

/**
 * The app's constants: preference keys, their defaults, folders and the server's address.
 */
public class MyContance {

    /**
     * The server's address. It points at this machine unless the system property
     * brilenor.domain names another one.
     */
    public static String DOMAIN = System.getProperty("brilenor.domain", "http://localhost:8080");

    // 存储目录
    public static final String APP_BASE_PATH = "/brilenor";
    /**
     * Evaluated once when the class loads, from the external storage root. The folder constants
     * below are suffixes joined to it, as Tool.iniPath does.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + APP_BASE_PATH;
    public static final String IMPORT_PATH = "/import";
    public static final String MAP_TILES_PATH = "/maptiles";
    public static final String SATELLITE_TILES_PATH = "/satellitetiles";

    // 设置的键
    public static final String IS_FIRST = "is_first";
    public static final String IS_LOGIN = "is_login";
    public static final String USER_NAME = "user_name";
    /**
     * The stored value is the MD5 of the password, as AccountTest checks, not the typed text.
     */
    public static final String PASSWORD = "password";
    public static final String CHECK_UPDATE = "check_update";
    public static final String IMPORT_FIRST_TILES = "import_first_tiles";
    public static final String DRAW_TYPE = "draw_type";
    public static final String DEFAULT_LEVEL = "default_level";
    public static final String MAP_TILES_LEVEL = "map_tiles_level";
    public static final String MAP_TYPE = "map_type";
    public static final String MIN_TIME = "min_time";
    public static final String MIN_DISTANCE = "min_distance";
    public static final String MARKER_TYPE = "marker_type";
    public static final String MARKER_LAT = "marker_lat";
    public static final String MARKER_LNG = "marker_lng";
    public static final String QQ_QUN = "qq_qun";
    public static final String QQ_CALL = "qq_call";

    // 设置的取值和默认值
    public static final String DRAW_TYPE_LINE = "line";
    /**
     * The other drawing style; HomeActivity falls back to DRAW_TYPE_LINE when none is saved.
     */
    public static final String DRAW_TYPE_DOTS = "dots";
    public static final String MAP_TILES = "map_tiles";
    public static final String DEFAULT_MAP_TYPE = "electronic";
    public static final String MIN_TIME_DEFAULT = "2";
    public static final String MIN_DISTANCE_DEFAULT = "20";
    /**
     * Empty until an update answer supplies values through HomeActivity's receiver.
     */
    public static final String QQ_QUN_DEFAULT = "";
    public static final String QQ_CALL_DEFAULT = "";

    // 版本检测的广播
    public static final String UPDATE_ACTION = "com.brilenor.UPDATE";
    /**
     * Extra key for the update answer: the JSON of a CheckBean, or "wrong" after a failed check.
     */
    public static final String UPDATE = "update";
}
