/*
 * Robolectric tests of the start screen's path. It shows the version name and gets the two
 * permissions through PermissionActivity, or toasts and stays when one is denied. It checks that
 * Bluetooth is on and asks to enable it until it is. One second later it opens the scan screen, or
 * the main screen while a stored device is connected, and finishes itself.
 */
package com.calnerel.bmu;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calnerel.bmu.ui.MainActivity;
import com.calnerel.bmu.ui.ScanDeviceActivity;
import com.calnerel.bmu.ui.StartActivity;
import com.calnerel.bmu.utils.BluetoothUtils;
import com.clj.fastble.data.BleDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import me.weyye.hipermission.PermissionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartActivityTest extends Bench {

    private StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void grantedPermissionsShowVersionAndGoOnAfterOneSecond() {
        grantPermissions();
        StartActivity start = launch();

        assertEquals("v1.0", text(start.getWindow().getDecorView(), R.id.versionName));
        // Tracing the delay: after 900 ms nothing has started yet, and the next 100 ms reach the
        // one-second mark. So the scan screen starts at exactly 1000 ms and not before.
        idleFor(900);
        assertNull(nextStarted());
        idleFor(100);
        assertEquals(ScanDeviceActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void deniedPermissionToastsAndStays() {
        StartActivity start = launch();
        Intent request = nextStarted();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());

        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // The framework's requestPermissions starts this system intent itself. Taking it off the
        // queue here keeps it from counting as a start at the later assertNull check.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        // Request code 1 is the one PermissionActivity asks with. With one of the two denied,
        // PermissionActivity calls onDeny and never onFinish, so the start screen gets no go-ahead
        // and toasts the failure.
        permissions.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.permission_failure), toast());
        // Two seconds is well past the one-second delay, so an empty queue here shows that nothing
        // was scheduled after the denial.
        idleFor(2000);
        assertNull(nextStarted());
        assertFalse(start.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableAndEachAnswerRechecks() {
        grantPermissions();
        bluetooth().disable();
        StartActivity start = launch();

        assertEquals(app.getString(R.string.turn_on_bluetooth_first), toast());
        Intent enable = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // A cancelled answer does not end the loop: the start screen asks again at once, seen here
        // as a second enable request.
        shadowOf(start).receiveResult(enable, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted().getAction());

        bluetooth().enable();
        // The first request intent is reused. With the adapter now enabled, an OK answer passes
        // the check and the one-second delay leads on.
        shadowOf(start).receiveResult(enable, android.app.Activity.RESULT_OK, null);
        idleFor(1000);
        assertEquals(ScanDeviceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void storedDeviceOpensMainScreenOnlyWhileConnected() {
        grantPermissions();
        BluetoothUtils.setConnectedDevice(app, new BleDevice("BMU", MAC, -40));
        launch();
        idleFor(1000);
        // A stored device that is not connected still leads to the scan screen, not the main one.
        assertEquals(ScanDeviceActivity.class.getName(), nextStarted().getComponent().getClassName());

        connectedDevice();
        StartActivity start = launch();
        idleFor(1000);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
