/*
 * Runs the launch sequence: it shows the app version, asks for storage and fine-location
 * permissions through HiPermission, then makes sure Bluetooth is on before moving on. Only the
 * permission callback's onFinish continues the flow; a denied or closed dialog just shows a toast.
 * Once Bluetooth is on, a one-second delay passes. doStart then opens MainActivity if the saved
 * device is still connected, or ScanDeviceActivity otherwise, and finishes this page.
 */
package com.calnerel.bmu.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.calnerel.bmu.R;
import com.calnerel.bmu.base.BaseActivity;
import com.calnerel.bmu.utils.AppUtils;
import com.calnerel.bmu.utils.BluetoothUtils;
import com.calnerel.bmu.utils.StringUtils;
import com.calnerel.bmu.utils.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

/**
 * 启动页
 */
public class StartActivity extends BaseActivity {

    /**
     * Request code for the system Bluetooth-enable screen; onActivityResult does not compare it,
     * so any result re-runs the Bluetooth check.
     */
    private final int REQUEST_CODE_OPEN_BLUETOOTH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        TextView versionName = findViewById(R.id.versionName);
        versionName.setText("v" + AppUtils.getVersionName());
        applyForPermission();
    }

    /**
     * 申请权限
     */
    private void applyForPermission() {
        List<PermissionItem> permissionItems = new ArrayList<>();
        permissionItems.add(new PermissionItem(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                getString(R.string.permission_storage),
                R.drawable.permission_ic_storage
        ));

        permissionItems.add(new PermissionItem(
                Manifest.permission.ACCESS_FINE_LOCATION,
                getString(R.string.permission_location),
                R.drawable.permission_ic_location
        ));
        HiPermission.create(this)
                .permissions(permissionItems)
                .filterColor(R.color.colorPrimary)   //图标的颜色，
                .checkMutiPermission(permissionBack);
    }

    /**
     * 权限申请结果回调函数
     */
    private PermissionCallback permissionBack = new PermissionCallback() {
        @Override
        public void onClose() {
            ToastUtils.showLong(R.string.permission_failure);
        }

        @Override
        public void onFinish() {
            doIsBlueEnable();
        }

        @Override
        public void onDeny(String permission, int position) {
            ToastUtils.showLong(R.string.permission_failure);
        }

        // Single grants need no action; the flow waits for onFinish.
        @Override
        public void onGuarantee(String permission, int position) {

        }
    };

    private void doIsBlueEnable() {
        // 判断是否打开蓝牙
        if (!BleManager.getInstance().isBlueEnable()) {
            ToastUtils.showLong(R.string.turn_on_bluetooth_first);
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_OPEN_BLUETOOTH);
            return ;
        } else {
            toScanActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The check repeats whatever the result, so the enable request is shown again while
        // Bluetooth stays off.
        doIsBlueEnable();
    }

    private void toScanActivity() {
        // A Handler built with no arguments posts to the calling thread's looper, here the main
        // thread, so doStart runs on the UI thread 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doStart();
            }
        }, 1000);
    }

    /**
     * 进入功能页面
     */
    private void doStart() {
        BleDevice connectedDevice = BluetoothUtils.getConnectedDevice(this);
        // Any of these sends the user to scanning: no saved device, an empty MAC, or a device the
        // BleManager no longer reports as connected. Only a live saved connection goes straight to
        // MainActivity.
        if (connectedDevice == null || !StringUtils.isNotEmpty(connectedDevice.getMac()) || !BleManager.getInstance().isConnected(connectedDevice.getMac())) {
            ScanDeviceActivity.start(this);    // 开启BLE扫描页面
        } else {
            MainActivity.start(this);
        }
        // Finishing after either route removes the start page from the back stack.
        finish();
    }
}
