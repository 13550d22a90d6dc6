/* Stand-in for HiPermission (me.weyye.hipermission), which the registry does not serve: written from this app's calls. */
package me.weyye.hipermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Requests the missing permissions from the system and reports each answer to the waiting callback.
 */
public class PermissionActivity extends Activity {
    static final String PERMISSIONS = "permissions";
    static PermissionCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback answer = callback;
        callback = null;
        finish();
        if (answer == null) {
            return;
        }
        if (grantResults.length == 0) {
            answer.onClose();
            return;
        }
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                answer.onGuarantee(permissions[i], i);
            } else {
                allGranted = false;
                answer.onDeny(permissions[i], i);
            }
        }
        if (allGranted) {
            answer.onFinish();
        }
    }
}
