/*
 * Reads the app's own version from the package manager, opens a link through a view intent, and
 * resolves the external-storage folder where downloaded files are kept.
 */
package com.calnerel.bmu.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.calnerel.bmu.base.BaseApplication;

import java.io.File;

public class AppUtils {

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    /**
     * Looking up the app's own package is expected to succeed, so the checked exception is
     * rethrown unchecked and the version getters need no throws clause.
     */
    private static PackageInfo getPackageInfo() {
        BaseApplication context = BaseApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 用浏览器打开链接
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The folder Constant.APP_PATH on external storage, ending with a separator; made when missing.
     */
    public static String getRomPath() {
        File folder = new File(Environment.getExternalStorageDirectory(), Constant.APP_PATH);
        // The result of mkdirs is ignored: an existing folder and a failed creation both still
        // return the path, and the trailing separator lets callers append a file name directly.
        folder.mkdirs();
        return folder.getPath() + File.separator;
    }
}
