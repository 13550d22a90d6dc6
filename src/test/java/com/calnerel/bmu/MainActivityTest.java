/*
 * Drives the main screen against a connected device: the button frames and a failed write, the
 * firmware version query and the offer to upgrade, the whole firmware transfer in parts, and the
 * double back press that finishes every screen.
 */
package com.calnerel.bmu;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.calnerel.bmu.ui.MainActivity;
import com.calnerel.bmu.ui.ScanDeviceActivity;
import com.calnerel.bmu.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends Bench {
    /** 70 bytes: parts of 32, 32 and 6. */
    private static final String ROM = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!#$%&()*";

    private MainActivity mainScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void touch(View view, int action) {
        // Both event times are now and the position is 0,0; idle lets handlers posted by the touch
        // run.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
        idle();
    }

    @Test
    public void buttonsWriteFramesToTheDevice() {
        BluetoothGatt gatt = connectedDevice();
        MainActivity main = mainScreen();

        main.findViewById(R.id.up).performClick();
        // Command bytes after the 0x3C start are 0x06 for up, 0x08 when left is pressed and 0x0A
        // when it is released, each with length 0 and then the CRC.
        assertEquals("3C06004EEE", written(gatt));
        touch(main.findViewById(R.id.left), MotionEvent.ACTION_DOWN);
        assertEquals("3C0800D4FE", written(gatt));
        touch(main.findViewById(R.id.left), MotionEvent.ACTION_UP);
        assertEquals("3C0A00E74E", written(gatt));

        // Makes later writes fail, so the send-failure toast must appear.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        main.findViewById(R.id.down).performClick();
        idle();
        assertEquals(app.getString(R.string.send_data_failed), toast());
    }

    @Test
    public void withoutDeviceToastsNoDeviceConnected() {
        mainScreen();
        assertEquals(app.getString(R.string.no_device_connected), toast());
    }

    private AlertDialog askFirmwareVersion(BluetoothGatt gatt, MainActivity main) throws InterruptedException {
        main.findViewById(R.id.upgradeDevice).performClick();
        // Asking for the firmware version writes command 0x0F with no payload.
        assertEquals("3C0F0099F6", written(gatt));
        // The reply has command 0x10, length 3 and payload 1, 0, 2, shown as version 102; the last
        // two bytes sit in the CRC place.
        notifyFromDevice(gatt, 0x3C, 0x10, 0x03, 1, 0, 2, 0x16, 0x17);
        assertEquals(app.getString(R.string.current_rom_version) + 102, text(main.getWindow().getDecorView(), R.id.showOperationText));
        // Null when no dialog appears within 1.5 s.
        return dialogWithin(1500) ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void firmwareVersionIsShownAndOnlyAnotherOneOffered() throws Exception {
        BluetoothGatt gatt = connectedDevice();
        MainActivity main = mainScreen();
        versionRecord(1, 0, 1, "", 102, serverUrl("rom.bin"));
        // Record 102 equals the device's version, so no offer is made.
        assertEquals(null, askFirmwareVersion(gatt, main));

        versionRecord(1, 0, 1, "", 103, serverUrl("rom.bin"));
        AlertDialog dialog = askFirmwareVersion(gatt, main);
        assertEquals(app.getString(R.string.device_have_new_version), text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).startsWith("Smoother rotation"));
    }

    @Test
    public void firmwareIsSentInPartsAfterTheDeviceReboots() throws Exception {
        BluetoothGatt gatt = connectedDevice();
        MainActivity main = mainScreen();
        serverFile("rom.bin", ROM);
        versionRecord(1, 0, 1, "", 103, serverUrl("rom.bin"));
        askFirmwareVersion(gatt, main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The firmware is first downloaded over HTTP, so command 0xC8 is awaited in real time.
        assertTrue(within(10000, () -> written(gatt).equals("3CC8001E54")));
        notifyFromDevice(gatt, 0x3C, 0x05, 0x00);
        // After the device's 0x05 reply the app waits 500 ms: at 499 ms the last write is still
        // 0xC8, and at 500 ms 0xC9 is sent.
        idleFor(499);
        assertEquals("3CC8001E54", written(gatt));
        idleFor(1);
        assertEquals("3CC900078C", written(gatt));

        notifyFromDevice(gatt, 0x3C, 0xCA, 0x00);
        // Command 0xCD, length 0x24 = 36: a 4-byte index low byte first (tolh(0)) followed by 32
        // data bytes "01234..."; with start, command, length and two CRC bytes the frame is 41
        // bytes.
        assertTrue(written(gatt).startsWith("3CCD24" + "00000000" + "3031323334"));
        assertEquals(41, shadowOf(gatt).getLatestWrittenBytes().length);
        notifyFromDevice(gatt, 0x3C, 0xCE, 0x00);
        // Each 0xCE reply gets the next part: index 1 carries "wxyz..." from offset 32, and 33%
        // matches one part sent out of three.
        assertTrue(written(gatt).startsWith("3CCD24" + "01000000" + "7778797A"));
        assertEquals(app.getString(R.string.firmware_sent) + "33%", text(main.getWindow().getDecorView(), R.id.showOperationText));
        notifyFromDevice(gatt, 0x3C, 0xCE, 0x00);
        // Last part: length 0x0A = 4 index bytes plus the remaining 6; the first 24 hex digits
        // cover the header, the index and 5 data bytes.
        assertEquals("3CCD0A" + "02000000" + "2425262829", written(gatt).substring(0, 24));
        notifyFromDevice(gatt, 0x3C, 0xCE, 0x00);
        assertEquals("3CCB00343C", written(gatt));

        notifyFromDevice(gatt, 0x3C, 0xCC, 0x00);
        assertEquals(app.getString(R.string.firmware_upgrade_completed), text(main.getWindow().getDecorView(), R.id.showOperationText));

        // With the saved firmware file gone, a new 0xCA request ends in the ROM error toast.
        new File(AppUtils.getRomPath(), "rom.bin").delete();
        notifyFromDevice(gatt, 0x3C, 0xCA, 0x00);
        assertEquals(app.getString(R.string.device_rom_error), toast());
    }

    @Test
    public void secondBackWithinOneSecondFinishesEveryScreenAndExits() {
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        MainActivity main = mainScreen();

        // Both screens are registered with AppManager; the first press only toasts.
        main.onBackPressed();
        assertEquals(app.getString(R.string.click_quit_again), toast());
        assertFalse(main.isFinishing());
        try {
            // The looper clock has not moved, so this press counts as within one second. Bench's
            // security manager turns the exit into a SecurityException after every screen has been
            // told to finish.
            main.onBackPressed();
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        }
        assertTrue(main.isFinishing());
        assertTrue(scan.isFinishing());
    }
}
