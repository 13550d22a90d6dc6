/*
 * Drives the scan screen through Robolectric's LE scanner and device shadows. found reports a
 * device to every active scan callback, and the tests check the listed rows, the start, stop and
 * 30-second end of scanning, and what tapping a row does when connecting succeeds or fails.
 */
package com.calnerel.bmu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.widget.ListView;

import com.calnerel.bmu.ui.MainActivity;
import com.calnerel.bmu.ui.ScanDeviceActivity;
import com.calnerel.bmu.utils.BluetoothUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanDeviceActivityTest extends Bench {

    private ScanDeviceActivity scanScreen() {
        return Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
    }

    private Set<ScanCallback> scans() {
        // Returns the callbacks of scans currently running, which is empty once the app stops
        // scanning.
        return shadowOf(bluetooth().getBluetoothLeScanner()).getScanCallbacks();
    }

    private void found(String name, String mac, int rssi) {
        BluetoothDevice device = bluetooth().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (ScanCallback scan : scans()) {
            // Uses callback type 1, no scan record and timestamp 0; idle then lets the list
            // update.
            scan.onScanResult(1, new ScanResult(device, null, rssi, 0));
        }
        idle();
    }

    private String row(ListView list, int position, int id) {
        // Builds the row view without a recycled view and reads one of its texts.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void tapScansListsEachDeviceOnceAndStops() {
        ScanDeviceActivity scan = scanScreen();
        ListView list = scan.findViewById(R.id.mListView);

        scan.findViewById(R.id.scanImage).performClick();
        assertEquals(1, scans().size());
        found("BMU-1", MAC, -51);
        found("BMU-2", "C4:7F:51:00:00:02", -67);
        // The repeated address must not add a row; rows stay in the order devices were first
        // found.
        found("BMU-1", MAC, -52);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("BMU-1", row(list, 0, R.id.nameText));
        assertEquals(MAC, row(list, 0, R.id.macText));
        assertEquals("RSSI:-67", row(list, 1, R.id.rssiText));

        scan.findViewById(R.id.scanImage).performClick();
        assertTrue(scans().isEmpty());

        // A new scan empties the list first; at 29 s it is still running, and at 30 s it has
        // stopped with a toast.
        scan.findViewById(R.id.scanImage).performClick();
        assertEquals(0, list.getAdapter().getCount());
        idleFor(29000);
        assertEquals(1, scans().size());
        idleFor(1000);
        assertTrue(scans().isEmpty());
        assertEquals(app.getString(R.string.scan_device_finished), toast());

        // Scanning can start again after the timeout.
        scan.findViewById(R.id.scanImage).performClick();
        assertEquals(1, scans().size());
    }

    private ScanDeviceActivity tapFoundDevice() {
        ScanDeviceActivity scan = scanScreen();
        scan.findViewById(R.id.scanImage).performClick();
        found("BMU-1", MAC, -51);
        // Clicking the first row starts a connection to MAC.
        shadowOf((ListView) scan.findViewById(R.id.mListView)).performItemClick(0);
        return scan;
    }

    @Test
    public void tappedDeviceIsConnectedAndStored() {
        ScanDeviceActivity scan = tapFoundDevice();
        acceptConnection();

        // On success the device is stored, the main screen is started and the scan screen
        // finishes.
        assertEquals(MAC, BluetoothUtils.getConnectedDevice(app).getMac());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void failedConnectionToastsAndStays() {
        ScanDeviceActivity scan = tapFoundDevice();
        BluetoothDevice device = bluetooth().getRemoteDevice(MAC);
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // Within 5 s of looper time a second GATT exists, so the app connects once more; the
        // second failure ends in a toast, and the screen stays open.
        idleFor(5000);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();

        assertEquals(app.getString(R.string.connect_device_fail), toast());
        assertNull(nextStarted());
        assertFalse(scan.isFinishing());
    }
}
