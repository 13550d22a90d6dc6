/*
 * Carries one server version record as two parallel sets of fields: a-prefixed for the app and
 * device-prefixed for the firmware. Each set holds a version code, name, release time,
 * description, download URL, force flag and update type. UpdateControl reads only the set that
 * matches its isDevice flag.
 */
package com.calnerel.bmu.model;

/**
 * Fields are public and filled by Gson from the reply's data object with no validation, so numbers
 * absent from the reply stay 0.
 */
public class VersionModel {
    /**
     * Compared with aForceUpdate and deviceForceUpdate; only exactly 1 removes the cancel button,
     * so any other value, including 0, leaves it.
     */
    public static final int FORCE_UPDATE_YES = 1;
    public static final int FORCE_UPDATE_NO = 0;
    /**
     * Compared with aUpdateType and deviceUpdateType; only 1 downloads in-app, while 2 or any
     * other value opens the URL instead.
     */
    public static final int UPDATE_TYPE_DOWN = 1;
    public static final int UPDATE_TYPE_WEB = 2;
    public int id;

    /**
     * $filed['a_version_code']['name'] = 'App版本code';
     * $filed['a_version_code']['comment'] = '';
     */
    public int aVersionCode;


    /**
     * $filed['a_version_name']['name'] = 'App版本名称';
     * $filed['a_version_name']['comment'] = '如1.0.1';
     */
    public String aVersionName;


    /**
     * $filed['a_version_time']['name'] = 'App发布时间';
     * $filed['a_version_time']['comment'] = '毫秒时间戳';
     */
    public long aVersionTime;


    /**
     * $filed['a_version_desc']['name'] = 'App新版本描述';
     * $filed['a_version_desc']['comment'] = '';
     */
    public String aVersionDesc;


    /**
     * $filed['a_downurls']['name'] = 'App新版本下载链接';
     * $filed['a_downurls']['comment'] = '';
     */
    public String aDownurls;


    /**
     * $filed['a_force_update']['name'] = 'App是否强制更新';
     * $filed['a_force_update']['comment'] = '1是强制更新；0非强制更新，部分更新的用户可以继续用老版本';
     */
    public int aForceUpdate;


    /**
     * $filed['a_update_type']['name'] = 'App更新类型';
     * $filed['a_update_type']['comment'] = '1新版本下载；2浏览器网页任进行更新';
     */
    public int aUpdateType;


    /**
     * $filed['device_version_code']['name'] = '硬件版本Code';
     * $filed['device_version_code']['comment'] = '';
     */
    public int deviceVersionCode;


    /**
     * $filed['device_version_name']['name'] = '硬件版本名称';
     * $filed['device_version_name']['comment'] = '如1.0.1';
     */
    public String deviceVersionName;


    /**
     * $filed['device_version_time']['name'] = '硬件发布时间';
     * $filed['device_version_time']['comment'] = '毫秒时间戳';
     */
    public long deviceVersionTime;


    /**
     * $filed['device_version_desc']['name'] = '硬件新版本描述';
     * $filed['device_version_desc']['comment'] = '';
     */
    public String deviceVersionDesc;


    /**
     * $filed['device_downurls']['name'] = '硬件新版本下载链接';
     * $filed['device_downurls']['comment'] = '';
     */
    public String deviceDownurls;


    /**
     * $filed['device_update_type']['name'] = '硬件更新类型';
     * $filed['device_update_type']['comment'] = '1新版本下载；2浏览器网页任进行更新';
     */
    public int deviceUpdateType;


    /**
     * $filed['device_force_update']['name'] = '硬件是否强制更新';
     * $filed['device_force_update']['comment'] = '1是强制更新；0非强制更新，部分更新的用户可以继续用老版本';
     */
    public int deviceForceUpdate;

}
