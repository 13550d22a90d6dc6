/*
 * Checks the update prompt that the scan screen shows for the version record on the test server. A
 * newer app record offers either a download that ends in an install intent or a page to open, and
 * cancel is hidden when the update is forced.
 */
package com.calnerel.bmu;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.calnerel.bmu.ui.ScanDeviceActivity;
import com.calnerel.bmu.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppUpdateTest extends Bench {

    /**
     * The version check goes over HTTP, so the dialog is awaited for up to ten seconds while the
     * main looper keeps running.
     */
    private AlertDialog openScanScreenForDialog() throws InterruptedException {
        Robolectric.buildActivity(ScanDeviceActivity.class).setup();
        assertTrue(dialogWithin(10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerAppIsDownloadedAndInstalled() throws Exception {
        serverFile("bmu-2.apk", "new app");
        // Version code 2, not forced, update type 1, which leads to a download of the served
        // package.
        versionRecord(2, 0, 1, serverUrl("bmu-2.apk"), 103, "");
        AlertDialog dialog = openScanScreenForDialog();

        assertEquals(app.getString(R.string.app_have_new_version), text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Faster scanning", text(dialog.getWindow().getDecorView(), android.R.id.message));
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The package is expected under getRomPath with the served file's name.
        File apk = new File(AppUtils.getRomPath(), "bmu-2.apk");
        Intent[] install = new Intent[1];
        // The download runs off the main thread, so the started intent is polled; the one-element
        // array lets the lambda hand the intent out.
        assertTrue(within(10000, () -> (install[0] = nextStarted()) != null));
        assertEquals("new app", new String(Files.readAllBytes(apk.toPath())));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(install[0].getData().getPath().endsWith("/BMU/bmu-2.apk"));
    }

    @Test
    public void forcedWebUpdateHasNoCancelAndOpensTheAddress() throws Exception {
        // Forced (1) with update type 2, so the record's address is opened instead of downloaded.
        versionRecord(2, 1, 2, "https://example.com/bmu", 103, "");
        AlertDialog dialog = openScanScreenForDialog();

        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/bmu", open.getDataString());
    }

    @Test
    public void sameVersionOrNoRecordShowsNothing() throws Exception {
        Robolectric.buildActivity(ScanDeviceActivity.class).setup();
        // No record file exists after setUpBench, so nothing may appear; a shorter wait is enough
        // to show that nothing did.
        assertFalse(dialogWithin(1500));

        // A record with version code 1 must not prompt either.
        versionRecord(1, 0, 1, serverUrl("bmu-1.apk"), 103, "");
        Robolectric.buildActivity(ScanDeviceActivity.class).setup();
        assertFalse(dialogWithin(1500));
    }
}
