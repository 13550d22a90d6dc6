/*
 * Lets the user scan for BLE devices with the FastBle BleManager, list them, and connect by
 * tapping one. Tapping the scan image toggles scanning: it either clears the list and starts a
 * scan, or cancels the running one. isScaning tracks which branch runs, and it is reset by the
 * cancel, by onScanFinished or by onDestroy. Each device reported in onScanning is appended to
 * mScanResultList and pushed to the list adapter. Tapping a row connects through mBleGattCallback;
 * on success the device is saved through BluetoothUtils, MainActivity opens and this page closes.
 */
package com.calnerel.bmu.ui;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnerel.bmu.R;
import com.calnerel.bmu.adapter.ScanResultAdapter;
import com.calnerel.bmu.base.BaseActivity;
import com.calnerel.bmu.control.UpdateControl;
import com.calnerel.bmu.utils.BluetoothUtils;
import com.calnerel.bmu.utils.LogUtils;
import com.calnerel.bmu.utils.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描BLE设备
 */
public class ScanDeviceActivity extends BaseActivity {

    /**
     * 搜索蓝牙的超时时间
     */
    private final long SCAN_TIME_OUT = 30 * 1000;

    /**
     * 搜索到的设备列表
     */
    private List<BleDevice> mScanResultList;

    /**
     * 搜索到的设备列表，显示设备名称和MAC地址
     */
    private ListView mListView;

    /**
     * Created on the first showScanResultList call and reused afterwards, so later updates go
     * through refresh instead of another setAdapter.
     */
    private ScanResultAdapter mScanResultAdapter;

    /**
     * True from the moment a scan is started until it is cancelled, onScanFinished runs or the
     * page is destroyed; it decides whether the next tap starts or stops scanning.
     */
    private boolean isScaning = false;

    private View.OnClickListener mScanImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isScaning) {
                ToastUtils.showLong(R.string.stop_scan_device);
                BleManager.getInstance().cancelScan();
                isScaning = false;
            } else {
                // A new scan always starts from an empty list, so devices from an earlier scan are
                // dropped before showScanResultList empties the adapter.
                if (mScanResultList == null) {
                    mScanResultList = new ArrayList<>();
                } else {
                    mScanResultList.clear();
                }
                showScanResultList();
                scanBleDevice();
                isScaning = true;
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The cast relies on ScanResultAdapter returning the BleDevice for each row.
            BleDevice bleDevice = (BleDevice) adapterView.getItemAtPosition(position);
            BleManager.getInstance().connect(bleDevice, mBleGattCallback);
        }
    };

    private BleGattCallback mBleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            LogUtils.d(getString(R.string.start_connect_device));
            ToastUtils.showShort(R.string.start_connect_device);
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtils.e(getString(R.string.connect_device_fail) + exception.toString());
            ToastUtils.showShort(R.string.connect_device_fail);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.i(getString(R.string.connect_device_success) + " ; status is: " + status);
            ToastUtils.showShort(R.string.connect_device_success);

            // Saving the device before leaving lets StartActivity find it on the next launch and
            // skip scanning while that connection is still up.
            BluetoothUtils.setConnectedDevice(ScanDeviceActivity.this, bleDevice);

            MainActivity.start(ScanDeviceActivity.this);
            // Finishing here keeps the scan page out of the back stack once MainActivity is shown.
            finish();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            LogUtils.e(getString(R.string.connect_device_disconnected) + " ; status is: " + status);
            ToastUtils.showShort(R.string.connect_device_disconnected);
        }
    };

    private BleScanCallback mBleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            LogUtils.d(getString(R.string.start_scan_device));
            ToastUtils.showShort(R.string.start_scan_device);

        }

        // Only logs; the list is filled from onScanning instead.
        @Override
        public void onLeScan(BleDevice bleDevice) {
            LogUtils.d("onLeScan !!! Name: " + bleDevice.getName()
                    + " ; Mac: " + bleDevice.getMac()
                    + " ; Rssi: " + bleDevice.getRssi()
            );
        }

        @Override
        public void onScanning(BleDevice result) {
            LogUtils.i("onScanning !!! Name: " + result.getName()
                    + " ; Mac: " + result.getMac()
                    + " ; Rssi: " + result.getRssi()
            );
            // No duplicate check is made here; each reported device is appended as it arrives.
            addScanResultToList(result);
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            LogUtils.i(getString(R.string.scan_device_finished) + "; scanResultList size is: " + scanResultList.size());
            ToastUtils.showShort(R.string.scan_device_finished);
            // Clearing the flag lets the next tap start a new scan rather than cancel one that has
            // already ended.
            isScaning = false;
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, ScanDeviceActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        mListView = findViewById(R.id.mListView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        findViewById(R.id.scanImage).setOnClickListener(mScanImageListener);

        // Starts an app update check through UpdateControl each time this page is created.
        new UpdateControl(this, false).checkAppUpdates();
    }

    private void scanBleDevice() {
        // The rule is set again before every scan; SCAN_TIME_OUT is 30 * 1000 = 30000 ms.
        BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(SCAN_TIME_OUT)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRule);
        BleManager.getInstance().scan(mBleScanCallback);
    }

    /**
     * Creates the list lazily in case a result arrives before a tap has created it.
     */
    private void addScanResultToList(BleDevice result) {
        if (mScanResultList == null) {
            mScanResultList = new ArrayList<>();
        }
        mScanResultList.add(result);
        showScanResultList();
    }

    private void showScanResultList() {
        // An empty or missing list only clears an existing adapter; with no adapter yet it falls
        // through to create one, so the first tap builds an adapter over the empty list.
        if ((mScanResultList == null || mScanResultList.isEmpty()) && mScanResultAdapter != null) {
            mScanResultAdapter.clear();
            return ;
        }
        if (mScanResultAdapter == null) {
            mScanResultAdapter = new ScanResultAdapter(this, mScanResultList);
            mListView.setAdapter(mScanResultAdapter);
        } else {
            mScanResultAdapter.refresh(mScanResultList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a scan still running when the page is destroyed, so the scan does not outlive
        // this page.
        if (isScaning) {
            BleManager.getInstance().cancelScan();
            isScaning = false;
        }
    }
}
