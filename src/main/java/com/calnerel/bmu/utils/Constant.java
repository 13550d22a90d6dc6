package com.calnerel.bmu.utils;

/**
 * APP_PATH is only a folder name under the SD card, not a full path.
 */
public class Constant {

    /**
     * APP在SD卡下的文件夹名称
     */
    public static final String APP_PATH = "BMU";

    /**
     * 获取最新版本. The system property bmu.server (scheme, host and port) points it at another server.
     */
    public static final String URL_NEWEST_VERSION = System.getProperty("bmu.server", "http://203.0.113.10:8080") + "/jframe/api/version/newest_version";

}
