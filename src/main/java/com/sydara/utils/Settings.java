/*
 * Process-wide mutable state shared through static fields by the server's handlers and its worker
 * threads. There is no locking beyond volatile on the flags and counters, plus copy-on-write lists
 * for the paths the watchdog reads. Tests reassign fields such as PROJECT_PATH and
 * HEARTBEAT_TIMEOUT before the code that reads them runs.
 */
package com.sydara.utils;

import com.sydara.core.Startup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONObject;

/**
 * 全局配置和共享状态
 */
public class Settings {
    // 程序目录(jar 所在目录),Startup 启动时重新设置
    public static String PROJECT_PATH = Startup.getFilePath();
    // 资源目录
    public static String RES_PATH = "res";
    // 学生头像目录
    public static String STUDENT_ICON_PATH = "icons";

    // 当前登录老师
    public static String UID = "";
    // 0 已登录, -1 其他电脑已登录, -2 被其他电脑挤占
    public static volatile int LOGIN_STATUS = 0;
    // 最后一次心跳时间
    public static volatile long LAST_HEARTBEAT_TIME = 0;
    // 心跳超时(毫秒),超时后客户端视为已关闭
    public static long HEARTBEAT_TIMEOUT = 30 * 1000;
    public static String LOGIN_TIME = "";
    public static String LOGIN_OUT_TIME = "";

    // 下载进度
    public static volatile int TOTALNUM = 0;
    public static volatile int PROGRESSNUM = 0;
    public static volatile int ISINSTALL = 0;
    /**
     * UpdateStudentIconUtils sets this false when an icon download fails.
     */
    public static volatile boolean DOWNLOAD_FLAG = true;
    /**
     * UpdateStudentIconUtils keeps downloading only while this is true.
     */
    public static volatile boolean STOP_DOWNLOAD_THREAD = false;
    public static String DOWNLOAD_LEVEL = "";
    public static Map<String, Integer> LESSON_PART_NUM_MAP = new HashMap<>();
    // 解压出来的课程目录,退出时删除
    public static List<String> DEL_FILE_LIST = new CopyOnWriteArrayList<>();
    // 更新下载的版本目录
    public static List<String> UPDATE_DIR_LIST = new CopyOnWriteArrayList<>();

    // 学生头像下载进度
    public static volatile int TOTAL_STUDENT_ICON_NUM = 0;
    /**
     * Raised once per student handled, so after a complete run it equals TOTAL_STUDENT_ICON_NUM.
     */
    public static volatile int DOWNLOADED_STUDENT_ICON_NUM = 0;

    // 老账号登录信息,绑定手机后赠送解锁等级
    public static JSONObject OLD_UNLOCK_LEVEL_JSON = null;
    // 默认版本号
    public static String DEFAULT_VERSION = "2.0.9";
    // 每次推送日志条数
    public static int PUSH_NUM = 100;

    // 课程数据库名称(加密后为文件名)
    public static String SQLITE_DATA_FLASH_NAME = "flash_data";
    public static String SQLITE_DATA_FLASH_LEVEL_NAME = "flash_level_data";
    // 数据库文件名加密密钥
    public static String DES_KEY = "sydara#1";
    // 资源包密码
    public static String ZIP_PASSWORD = "sydara@res";
}
