/*
 * Runs its single test through JUnitCore from main, so Robolectric builds the application just as
 * in a test run. The launch loop hands every started intent to start, prints new dialogs and
 * toasts, and tears down finishing activities, with running holding the controllers of those still
 * alive.
 */
package com.calnerel.bmu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric (the README's example): the host's part only. It creates
 * the manifest's application, launches the manifest's LAUNCHER activity with Bluetooth on and the
 * app's permissions granted, runs the main looper, starts each activity that the app starts and
 * destroys each that finishes, and prints each screen, dialog and toast with its texts. It stops
 * when nothing has happened for five seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * The loop checks these controllers on each step to find activities that are finishing.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when the run succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Launcher starts no server itself, so this prints null when nothing has set the property.
        System.out.println("application " + app.getClass().getName() + ", version server " + System.getProperty("bmu.server"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();

        // Null when the manifest has no launcher entry; the loop then only watches.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dialog shownDialog = null;
        int toasts = 0;
        // quiet counts milliseconds since the last new screen or dialog and is reset by either.
        // Toasts and finished activities do not reset it, so 50 steps of 100 ms with neither end
        // the run.
        for (long quiet = 0; quiet < 5000; quiet += 100) {
            if (intent != null) {
                start(intent);
                quiet = 0;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Comparing with shownDialog prints each dialog only once, and a dismissed dialog is
            // ignored.
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView());
                shownDialog = dialog;
                quiet = 0;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Iterates a copy because finished controllers are removed inside the loop; destroy
            // runs onDestroy, so BaseActivity also unregisters them from AppManager.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    running.remove(controller);
                    System.out.println("finished " + controller.get().getClass().getSimpleName());
                }
            }
            // The looper clock advances 100 ms for the app's timers, while the real sleep lets
            // background threads work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // An intent without a component, such as a link to view, is only printed, since no
        // activity class can be built for it.
        if (intent.getComponent() == null) {
            System.out.println("to the system: " + intent);
            return;
        }
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        System.out.println("screen " + type.getSimpleName() + ":");
        print(controller.get().getWindow().getDecorView());
    }

    private static void print(View view) {
        // Depth first; only visible TextViews with text are printed, which includes button labels
        // because buttons are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
