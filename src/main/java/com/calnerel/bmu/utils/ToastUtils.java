/*
 * Shows toasts through one shared Toast built lazily from the application context, so a new
 * message replaces the current text and duration instead of queuing another toast. Resource id 0
 * and empty strings are ignored.
 */
package com.calnerel.bmu.utils;

import android.widget.Toast;

import com.calnerel.bmu.base.BaseApplication;

public class ToastUtils {

    /**
     * Created by the first call to any show method and then reused by all four.
     */
    private static Toast mToast;

    public static void showShort(int resId) {
        if (resId == 0) {
            return;
        }
        if (mToast == null) {
            BaseApplication mContext = BaseApplication.getInstance();
            mToast = Toast.makeText(mContext, resId, Toast.LENGTH_SHORT);
        }
        // Duration is set on every call because the shared Toast keeps whatever the previous call
        // used.
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setText(resId);
        mToast.show();
    }

    public static void showLong(int resId) {
        if (resId == 0) {
            return;
        }
        if (mToast == null) {
            BaseApplication mContext = BaseApplication.getInstance();
            mToast = Toast.makeText(mContext, resId, Toast.LENGTH_LONG);
        }
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setText(resId);
        mToast.show();
    }

    public static void showShort(String msg) {
        // StringUtils.isNotEmpty decides which strings are skipped.
        if (!StringUtils.isNotEmpty(msg)) return;
        if (mToast == null) {
            BaseApplication mContext = BaseApplication.getInstance();
            mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        }
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setText(msg);
        mToast.show();
    }

    public static void showLong(String msg) {
        if (!StringUtils.isNotEmpty(msg)) return;
        if (mToast == null) {
            BaseApplication mContext = BaseApplication.getInstance();
            mToast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        }
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setText(msg);
        mToast.show();
    }
}
