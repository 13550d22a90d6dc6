/*
 * Remote-control screen for an already connected BLE device that also drives its firmware upgrade.
 * Buttons write command frames over one write/notify characteristic, and device replies arrive
 * through the notify callback, keyed on their second byte. The upgrade is a chain of round trips:
 * version request, version reply, server check and download through UpdateControl, MTU change,
 * reboot command, reboot acknowledgement, upgrade start, then one chunk per device acknowledgement
 * until an upgrade-complete command. mRomAllBytes and mCurrentRomId hold the position in that
 * chain between replies.
 */
package com.calnerel.bmu.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calnerel.bmu.R;
import com.calnerel.bmu.base.BaseActivity;
import com.calnerel.bmu.base.BaseApplication;
import com.calnerel.bmu.control.UpdateControl;
import com.calnerel.bmu.utils.BleConstant;
import com.calnerel.bmu.utils.BluetoothUtils;
import com.calnerel.bmu.utils.FileUtils;
import com.calnerel.bmu.utils.LogUtils;
import com.calnerel.bmu.utils.MAVLinkCRC;
import com.calnerel.bmu.utils.StringUtils;
import com.calnerel.bmu.utils.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public class MainActivity extends BaseActivity {

    private TextView showOperationText;

    private BleDevice mBleDevice;
    private UpdateControl mUpdateControl;
    private String mRomPath;
    /**
     * Set once the reboot command has been written and not cleared anywhere in this class; while
     * it is true, every RESPONSE_RIGHT reply schedules REQUEST_UPGRADE_START.
     */
    private boolean isWaitingReboot;//是否准备重启等待设备回复

    /**
     * Split size passed when the firmware is chunked; each chunk is sent with a 4-byte index in
     * front, so a 32-byte chunk becomes 36 bytes before getBluData frames it.
     */
    private final int ROM_SUB_PACKAGE_SIZE = 32;
    /**
     * Firmware image split into chunks, row i being chunk i; being static, it is shared by every
     * instance of this activity.
     */
    private static byte[][] mRomAllBytes;
    /**
     * Index of the chunk last sent; it is also written into the chunk header, and each device
     * acknowledgement advances it.
     */
    private int mCurrentRomId = 0;

    private View.OnTouchListener mLeftRightTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // DOWN starts rotation and UP stops it, so the device turns only while the button is
            // held; returning true consumes DOWN, which Android requires before it delivers the
            // later UP to this listener.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (R.id.left == view.getId()) {//左移
                        sendInstructions(BleConstant.REQUEST_ROTATE_LEFT);
                    } else if (R.id.right == view.getId()) {//右移
                        sendInstructions(BleConstant.REQUEST_ROTATE_RIGHT);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (R.id.left == view.getId() || R.id.right == view.getId()) {
                        sendInstructions(BleConstant.REQUEST_ROTATE_STOP);
                    }
                    break;
            }

            return true;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This only asks the device for its version; the rest of the upgrade continues from
            // the notify callback.
            if (R.id.upgradeDevice == view.getId()) {//升级硬件
                sendInstructions(BleConstant.REQUEST_GET_VERSION_INFO);
            } else if (R.id.adjust == view.getId()) {//校准
                sendInstructions(BleConstant.REQUEST_ADJUSTING);
            } else if (R.id.z == view.getId()) {//Z
                sendInstructions(BleConstant.REQUEST_AUTO_Z);
            } else if (R.id.n == view.getId()) {//侧泊
                sendInstructions(BleConstant.REQUEST_AUTO_N);
            } else if (R.id.up == view.getId()) {//上升
                sendInstructions(BleConstant.REQUEST_FORWARD);
            } else if (R.id.ok == view.getId()) {//确定
                // ok, stop and pause all write the same REQUEST_START_STOP command.
                sendInstructions(BleConstant.REQUEST_START_STOP);
            } else if (R.id.down == view.getId()) {//下降
                sendInstructions(BleConstant.REQUEST_BACK);
            } else if (R.id.stop == view.getId()) {//返回停放
                sendInstructions(BleConstant.REQUEST_START_STOP);
            } else if (R.id.pause == view.getId()) {//暂停
                sendInstructions(BleConstant.REQUEST_START_STOP);
            }
        }
    };

    private BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.i("onNotifySuccess");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.e("exception");
            ToastUtils.showLong(R.string.connect_device_fail);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("Notify Hex is: " + MAVLinkCRC.bytesToHexString(data));
            // data[1] holds the reply type, so frames of one byte or fewer are ignored.
            if (data != null && data.length > 1) {
                if (data[1] == BleConstant.RESPONSE_VERSION_INFO) {//返回版本信息
                    versionInfo(data);
                } else if (data[1] == BleConstant.RESPONSE_RIGHT && isWaitingReboot) {//收到回复重启的命令
                    LogUtils.d("Correct response and restart");
                    //重启完成时间不定 所以这里延迟一些发送APP收到准备完成
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showLong(R.string.prepare_firmware_upgrade);
                            showOperationText.setText(R.string.prepare_firmware_upgrade);
                            sendInstructions(BleConstant.REQUEST_UPGRADE_START);
                        }
                    }, 500);
                } else if (data[1] == BleConstant.RESPONSE_UPGRADE_START) {//设备返回准备完成
                    ToastUtils.showLong(R.string.start_firmware_upgrade);
                    showOperationText.setText(R.string.start_firmware_upgrade);
                    doDeviceUpdate();
                } else if (data[1] == BleConstant.RESPONSE_UPGRADE_DATA) {//设备返回完成一包数据
                    // Each data acknowledgement sends the next chunk, so chunks go strictly one at
                    // a time, paced by the device.
                    continueDeviceUpdate();
                } else if (data[1] == BleConstant.RESPONSE_UPGRADE_COMPLETE) {//设备返回完成所有数据
                    ToastUtils.showLong(R.string.firmware_upgrade_completed);
                    showOperationText.setText(R.string.firmware_upgrade_completed);
                }
            }
        }
    };

    private BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            LogUtils.i(" Send data success! current: " + current + " ; total: " + total
                    + " ; data: " + MAVLinkCRC.bytesToHexString(justWrite));
        }

        @Override
        public void onWriteFailure(BleException exception) {
            LogUtils.e(exception);
            ToastUtils.showShort(R.string.send_data_failed);
        }
    };

    private UpdateControl.DownCallBack mDownCallBack = new UpdateControl.DownCallBack() {
        @Override
        public void onDeviceDownloadSuccess(String path) {
            mRomPath = path;
            showOperationText.setText(R.string.rom_downloaded);
            ToastUtils.showShort(getString(R.string.rom_downloaded) + mRomPath);

            // Only onMtuChanged sends the reboot command, so if the request for an MTU of 40
            // fails, the upgrade ends here with a toast.
            BleManager.getInstance().setMtu(mBleDevice, 40, new BleMtuChangedCallback() {
                @Override
                public void onSetMTUFailure(BleException exception) {
                    LogUtils.e(exception);
                    ToastUtils.showShort(R.string.device_mtu_failed);
                }

                @Override
                public void onMtuChanged(int mtu) {
                    LogUtils.i("onMtuChanged! mtu: " + mtu);
                    //设置MTU成功后发送通知设备重启
                    sendInstructions(BleConstant.REQUEST_REBOOT);
                    // The reply to the reboot command is acted on in the notify callback only once
                    // this flag is true.
                    isWaitingReboot = true;
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕常亮

        initViews();

        mBleDevice = BluetoothUtils.getConnectedDevice(this);
        // Without a connected device the screen stays open with its buttons wired, but no notify
        // subscription is made, so no replies are handled.
        if (mBleDevice == null || !BluetoothUtils.isConnected(this)) {
            ToastUtils.showLong(R.string.no_device_connected);
            return;
        }

        BleManager.getInstance().notify(
                mBleDevice,
                BleConstant.UUID_SERVICE,
                BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY,
                mBleNotifyCallback);
    }

    private void initViews() {
        showOperationText = findViewById(R.id.showOperationText);
        findViewById(R.id.upgradeDevice).setOnClickListener(mOnClickListener);
        findViewById(R.id.adjust).setOnClickListener(mOnClickListener);
        findViewById(R.id.z).setOnClickListener(mOnClickListener);
        findViewById(R.id.n).setOnClickListener(mOnClickListener);
        findViewById(R.id.up).setOnClickListener(mOnClickListener);
        findViewById(R.id.down).setOnClickListener(mOnClickListener);
        findViewById(R.id.ok).setOnClickListener(mOnClickListener);
        findViewById(R.id.right).setOnTouchListener(mLeftRightTouchListener);
        findViewById(R.id.left).setOnTouchListener(mLeftRightTouchListener);
        findViewById(R.id.stop).setOnClickListener(mOnClickListener);
        findViewById(R.id.pause).setOnClickListener(mOnClickListener);
    }

    private void versionInfo(byte[] data) {
        try {
            // Bytes 3 to 5 are joined as decimal text, not combined numerically: bytes 1, 0, 2
            // give "102", so version code 102, and 1, 12, 3 give 1123. A negative byte after the
            // first puts a minus sign mid-string, which fails to parse and is caught below, as is
            // a frame shorter than six bytes.
            int deviceVersionCode = Integer.valueOf("" + data[3] + data[4] + data[5]);

            showOperationText.setText(getString(R.string.current_rom_version) + deviceVersionCode);
            // A new UpdateControl is built for each version reply with isDevice true, so the
            // server's firmware fields are compared against the code just read.
            mUpdateControl = new UpdateControl(this, true);
            mUpdateControl.setDownCallBack(mDownCallBack).checkDeviceUpdates(deviceVersionCode);
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    private void sendInstructions(byte cmd) {
        sendInstructions(cmd, null);
    }

    private void sendInstructions(byte cmd, byte[] data) {
        // Every command goes through getBluData for framing, with null as the payload for plain
        // commands.
        byte[] BleData = BluetoothUtils.getBluData(cmd, data);
        LogUtils.d("BleData hex is: " + MAVLinkCRC.bytesToHexString(BleData));
        BleManager.getInstance().write(
                mBleDevice,
                BleConstant.UUID_SERVICE,
                BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY,
                BleData,
                mBleWriteCallback);
    }

    private void doDeviceUpdate() {
        try {
            byte[] romBytes = FileUtils.fileToBytes(mRomPath);
            if (romBytes != null && romBytes.length > 0) {//数据无误 开始发送吧
                // The index is reset so that each upgrade starts from chunk 0; only chunk 0 is
                // sent here, and the rest follow the device's acknowledgements.
                mRomAllBytes = MAVLinkCRC.arrayToTDArray(romBytes, ROM_SUB_PACKAGE_SIZE);
                mCurrentRomId = 0;
                sendRomBytes(mRomAllBytes[mCurrentRomId]);
            } else {
                ToastUtils.showShort(R.string.device_rom_error);
            }
        } catch (Exception e) {
            LogUtils.e(e);
            ToastUtils.showShort(R.string.device_rom_error);
        }
    }

    private void continueDeviceUpdate() {
        mCurrentRomId++;
        // With 100 chunks, the acknowledgement for chunk 98 sends chunk 99; the one for chunk 99
        // makes the index 100, equal to the length, so REQUEST_UPGRADE_COMPLETE is sent instead.
        if (mCurrentRomId < mRomAllBytes.length) {
            // Progress is the index of the chunk about to be sent over the total, computed by
            // StringUtils.getPercent.
            showOperationText.setText(getString(R.string.firmware_sent) + StringUtils.getPercent(mCurrentRomId, mRomAllBytes.length) + "%");
            sendRomBytes(mRomAllBytes[mCurrentRomId]);
        } else {
            showOperationText.setText(R.string.firmware_sent_out);
            sendInstructions(BleConstant.REQUEST_UPGRADE_COMPLETE);
        }
    }

    private void sendRomBytes(byte[] romPackage) {
        // The first four bytes from MAVLinkCRC.tolh carry the chunk index and are copied ahead of
        // the payload in the order tolh returns them.
        byte[] currentId = MAVLinkCRC.tolh(mCurrentRomId);
        byte[] packageAndId = new byte[romPackage.length + 4];
        packageAndId[0] = currentId[0];
        packageAndId[1] = currentId[1];
        packageAndId[2] = currentId[2];
        packageAndId[3] = currentId[3];
        for (int i = 0; i < romPackage.length; i++) {
            packageAndId[4 + i] = romPackage[i];
        }
        byte[] BleData = BluetoothUtils.getBluData(BleConstant.REQUEST_UPGRADE_DATA, packageAndId);
        LogUtils.d("BleData hex is: " + MAVLinkCRC.bytesToHexString(BleData));
        // Chunks share the write callback with commands, so a failed chunk write only logs and
        // shows a toast.
        BleManager.getInstance().write(
                mBleDevice,
                BleConstant.UUID_SERVICE,
                BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY,
                BleData,
                mBleWriteCallback);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the application's press-twice exit instead of just closing this screen.
        BaseApplication.getInstance().exitApp();
    }
}
