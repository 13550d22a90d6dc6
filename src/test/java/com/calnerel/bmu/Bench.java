/*
 * Serves as the base for the Robolectric tests. Class loading starts a version server once per JVM
 * and installs a security manager, and each test then gets a fresh application, an empty server
 * folder and Bluetooth switched on. Tests publish files and version records through the server
 * folder, and drive a BLE device by letting the app connect, answering with acceptConnection and
 * pushing frames with notifyFromDevice, then read back what the app wrote. Because the app does
 * HTTP work on other threads, within polls in real time while idling the main looper, whereas
 * idleFor advances the looper clock for the app's timers.
 */
package com.calnerel.bmu;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calnerel.bmu.base.BaseApplication;
import com.calnerel.bmu.utils.BleConstant;
import com.calnerel.bmu.utils.BluetoothUtils;
import com.calnerel.bmu.utils.MAVLinkCRC;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import versionserver.VersionServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the version server stand-in on 127.0.0.1, and the BLE device played
 * through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Bench {
    /**
     * This is the only device address that the connection helpers answer for, and scan tests
     * report it as their first device.
     */
    static final String MAC = "C4:7F:51:00:00:01";
    /**
     * Computed during class initialization, so the server exists before any test runs.
     */
    static final File SERVER_DATA = startServer();

    static {
        // BaseApplication.onTerminate ends the process: here it throws instead.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission stops the installed security manager from blocking
            // anything else the tests do.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Walks the current stack: only an exit with BaseApplication among the callers
                // becomes a SecurityException, whose message, such as "exit 0", tests can assert
                // on; other exits go ahead.
                for (StackTraceElement caller : new Throwable().getStackTrace()) {
                    if (caller.getClassName().equals(BaseApplication.class.getName())) {
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
    }

    Application app;

    @Before
    public void setUpBench() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Files from earlier tests are removed, so each test sees only the records and files it
        // writes itself.
        for (File file : SERVER_DATA.listFiles()) {
            Files.delete(file.toPath());
        }
        bluetooth().enable();
    }

    /** Robolectric's teardown would call onTerminate, the app's exit: skip it. */
    @After
    public void keepProcess() {
        RuntimeEnvironment.application = null;
    }

    /** One server for the JVM: Constant reads its address once. */
    private static File startServer() {
        // When the property is already set, the folder is reused and no server is started, so
        // later test classes in the same JVM share the first server. Port 0 lets the system pick a
        // free port, which is then published in bmu.server.
        String folder = System.getProperty("bmu.server.data");
        try {
            if (folder == null) {
                File data = Files.createTempDirectory("bmu-server").toFile();
                HttpServer server = VersionServer.start(new InetSocketAddress("127.0.0.1", 0), data);
                System.setProperty("bmu.server", "http://127.0.0.1:" + server.getAddress().getPort());
                System.setProperty("bmu.server.data", folder = data.getPath());
            }
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped.
            throw new IllegalStateException(e);
        }
        return new File(folder);
    }

    static String serverUrl(String file) {
        // For example, "rom.bin" becomes the bmu.server value followed by "/rom.bin".
        return System.getProperty("bmu.server") + "/" + file;
    }

    static void serverFile(String name, String content) throws IOException {
        // Overwrites any file of that name and stores the content as UTF-8.
        Files.write(new File(SERVER_DATA, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A version record as the server keeps it. */
    static void versionRecord(int aVersionCode, int aForceUpdate, int aUpdateType, String aDownurls,
                              int deviceVersionCode, String deviceDownurls) throws IOException {
        // Values go into the JSON unescaped, so URLs must not contain quotes. The descriptions are
        // fixed so tests can assert on "Faster scanning" and "Smoother rotation", and the device
        // update type and force flag are always 1 and 0.
        serverFile("1.json", "{\"id\":1,\"aVersionCode\":" + aVersionCode + ",\"aVersionDesc\":\"Faster scanning\""
                + ",\"aForceUpdate\":" + aForceUpdate + ",\"aUpdateType\":" + aUpdateType + ",\"aDownurls\":\"" + aDownurls + "\""
                + ",\"deviceVersionCode\":" + deviceVersionCode + ",\"deviceVersionDesc\":\"Smoother rotation\""
                + ",\"deviceUpdateType\":1,\"deviceForceUpdate\":0,\"deviceDownurls\":\"" + deviceDownurls + "\"}");
    }

    BluetoothAdapter bluetooth() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Answers the newest GATT connection to the device: its ffe0 service, then connected. */
    BluetoothGatt acceptConnection() {
        BluetoothDevice device = bluetooth().getRemoteDevice(MAC);
        // The newest GATT is taken because a retried connection adds another one. The app must
        // already have started connecting to MAC; otherwise the list is empty and get(-1) throws.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleConstant.UUID_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        // The service and its write-and-notify characteristic are what the app's discovery and
        // notification setup will find.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Connected is reported only after the service exists, and idling delivers the resulting
        // callbacks.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    /** A connected device, stored as the scan screen stores it. */
    BluetoothGatt connectedDevice() {
        BleDevice device = new BleDevice("BMU", MAC, -40);
        // Only a successful connection stores the device; the other callbacks do nothing.
        BleManager.getInstance().connect(device, new BleGattCallback() {
            public void onStartConnect() {
            }

            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                BluetoothUtils.setConnectedDevice(app, bleDevice);
            }

            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        return acceptConnection();
    }

    /** The device sends a frame on ffe1. */
    static void notifyFromDevice(BluetoothGatt gatt, int... frame) {
        // Ints let callers write values such as 0xCE without casts; the cast keeps the low 8 bits.
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        // Fails if acceptConnection has not set up the service on this GATT.
        BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(BleConstant.UUID_SERVICE))
                .getCharacteristic(UUID.fromString(BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY));
        characteristic.setValue(bytes);
        // Calls the app's GATT callback directly, as an arriving notification would, then idles so
        // that posted handling runs.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    static String written(BluetoothGatt gatt) {
        // Returns the latest written frame as uppercase hex, such as "3C06004EEE".
        return MAVLinkCRC.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    static void idle() {
        // Runs only tasks that are already due; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the looper clock so that delayed tasks such as retry and timeout timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while the app's HTTP work goes on: whether the condition holds in time. */
    static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested first, so one that already holds returns at once. Otherwise the
        // loop gives false after the deadline, and between checks it idles the main looper and
        // sleeps 20 ms of real time so background threads can progress.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
        }
        return true;
    }

    static boolean dialogWithin(long millis) throws InterruptedException {
        // Tells only that some dialog was recorded, not which one.
        return within(millis, () -> ShadowDialog.getLatestDialog() != null);
    }

    static String text(View root, int id) {
        // The view must exist and must be a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String toast() {
        // Null when no toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    Intent nextStarted() {
        // Takes the next started intent off a queue, so each call returns a different one and null
        // once none is left.
        return shadowOf(app).getNextStartedActivity();
    }
}
