/*
 * Sets up the whole application and handles exit. On start it stores itself as a static singleton
 * and configures the BLE and xUtils libraries that the rest of the app uses for device I/O and
 * HTTP. It also provides a press-twice-to-quit exit.
 */
package com.calnerel.bmu.base;

import android.app.Application;

import com.calnerel.bmu.R;
import com.calnerel.bmu.utils.ToastUtils;
import com.clj.fastble.BleManager;

import org.xutils.x;

public class BaseApplication extends Application {
    private static BaseApplication instance;
    private long firstTime;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // BleManager must be initialised before the chained settings, which allow one reconnect
        // attempt after 5000 ms and a 5000 ms timeout per operation.
        BleManager.getInstance().init(this);
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(5000);

        x.Ext.init(this);
        x.Ext.setDebug(false);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * 双击退出程序
     */
    public void exitApp() {
        long secondTime = System.currentTimeMillis();
        // firstTime starts at 0, so the first press always shows the toast; a second press 800 ms
        // later takes the else branch and quits, while one 1200 ms later just restarts the window.
        if (secondTime - firstTime > 1000) {
            ToastUtils.showShort(R.string.click_quit_again);
            firstTime = secondTime;
        } else {
            onTerminate();
        }
    }

    @Override
    public void onTerminate() {
        AppManager.getAppManager().finishAllActivity();
        System.exit(0);
        super.onTerminate();
    }
}
