/* Stand-in for FastBle (com.clj.fastble), which the registry does not serve: written from this app's calls. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans, connects and talks GATT through android.bluetooth; every callback reaches the app on the
 * main thread.
 */
public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private Application context;
    private Handler handler;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Runnable scanStop;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        context = app;
        handler = new Handler(Looper.getMainLooper());
        connections.clear();
        scanStop = null;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null || scanStop != null) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Each MAC is reported once, to both onLeScan and onScanning, always on the main
                // thread. FastBle passes every result, repeats included, to onLeScan on its worker
                // thread and keeps onScanning for newly seen devices.
                final BleDevice device = new BleDevice(result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi());
                handler.post(() -> {
                    for (BleDevice known : found) {
                        if (known.getMac().equals(device.getMac())) {
                            return;
                        }
                    }
                    found.add(device);
                    log("found " + device.getMac());
                    callback.onLeScan(device);
                    callback.onScanning(device);
                });
            }
        };
        scanStop = () -> {
            scanStop = null;
            scanner.stopScan(scanCallback);
            callback.onScanFinished(found);
        };
        scanner.startScan(scanCallback);
        handler.postDelayed(scanStop, scanRule.getScanTimeOut());
        callback.onScanStarted(true);
    }

    public void cancelScan() {
        Runnable stop = scanStop;
        if (stop != null) {
            handler.removeCallbacks(stop);
            stop.run();
        }
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        new Connection(bleDevice, callback).open();
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        return mac != null && connections.containsKey(mac);
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("cannot notify " + uuidNotify));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
        // Only one notify callback is kept per connection, so a second notify call replaces the
        // first for every characteristic. FastBle keeps one callback per notify UUID and
        // dispatches changes by UUID.
        connection.notifyCallback = callback;
        // Success is reported at once, before the descriptor write is acknowledged and even when
        // the characteristic has no client configuration descriptor. FastBle reports success only
        // after the descriptor write comes back.
        callback.onNotifySuccess();
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidWrite);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("cannot write " + uuidWrite));
            return;
        }
        // The whole array goes out in one characteristic write, and success is reported as packet
        // 1 of 1. FastBle by default splits data longer than 20 bytes into packets and reports
        // each one.
        characteristic.setValue(data);
        connection.writeCallback = callback;
        handler.postDelayed(connection.writeTimeout, operateTimeout);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeDone(BluetoothGatt.GATT_FAILURE, data);
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connection(bleDevice);
        if (connection == null) {
            callback.onSetMTUFailure(new BleException("not connected"));
            return;
        }
        // Any value goes straight to requestMtu. FastBle refuses an MTU above 512 with
        // onSetMTUFailure before asking the device.
        connection.mtuCallback = callback;
        handler.postDelayed(connection.mtuTimeout, operateTimeout);
        if (!connection.gatt.requestMtu(mtu)) {
            connection.mtuDone(mtu, BluetoothGatt.GATT_FAILURE);
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private Connection connection(BleDevice bleDevice) {
        return isConnected(bleDevice) ? connections.get(bleDevice.getMac()) : null;
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, String uuidService, String uuidCharacteristic) {
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    private void log(String msg) {
        if (log) {
            Log.d("FastBle", msg);
        }
    }

    /**
     * One device's GATT connection, with the write and MTU request that wait for its answer.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback gattCallback;
        int retries = reConnectCount;
        BluetoothGatt gatt;
        boolean established;
        BleNotifyCallback notifyCallback;
        BleWriteCallback writeCallback;
        BleMtuChangedCallback mtuCallback;
        final Runnable writeTimeout = () -> writeDone(BluetoothGatt.GATT_FAILURE, null);
        final Runnable mtuTimeout = () -> mtuDone(0, BluetoothGatt.GATT_FAILURE);

        Connection(BleDevice device, BleGattCallback gattCallback) {
            this.device = device;
            this.gattCallback = gattCallback;
        }

        void open() {
            log("connecting " + device.getMac());
            gatt = adapter().getRemoteDevice(device.getMac()).connectGatt(context, scanRule.isAutoConnect(), this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != this.gatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED || !gatt.discoverServices()) {
                lost(status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lost(status);
                return;
            }
            established = true;
            connections.put(device.getMac(), this);
            handler.post(() -> gattCallback.onConnectSuccess(device, gatt, status));
        }

        private void lost(final int status) {
            gatt.close();
            if (established) {
                connections.remove(device.getMac(), this);
                handler.post(() -> gattCallback.onDisConnected(false, device, gatt, status));
            } else if (retries-- > 0) {
                handler.postDelayed(this::open, reConnectInterval);
            } else {
                handler.post(() -> gattCallback.onConnectFail(device, new BleException("connection failed, status " + status)));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            final BleNotifyCallback callback = notifyCallback;
            if (callback != null) {
                handler.post(() -> callback.onCharacteristicChanged(value));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeDone(status, characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mtuDone(mtu, status);
        }

        synchronized void writeDone(final int status, final byte[] data) {
            final BleWriteCallback callback = writeCallback;
            writeCallback = null;
            handler.removeCallbacks(writeTimeout);
            if (callback != null) {
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onWriteSuccess(1, 1, data);
                    } else {
                        callback.onWriteFailure(new BleException("write failed, status " + status));
                    }
                });
            }
        }

        synchronized void mtuDone(final int mtu, final int status) {
            final BleMtuChangedCallback callback = mtuCallback;
            mtuCallback = null;
            handler.removeCallbacks(mtuTimeout);
            if (callback != null) {
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onMtuChanged(mtu);
                    } else {
                        callback.onSetMTUFailure(new BleException("MTU request failed, status " + status));
                    }
                });
            }
        }
    }
}
