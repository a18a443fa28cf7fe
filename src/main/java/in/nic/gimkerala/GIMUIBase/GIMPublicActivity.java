/*
 * Base for screens shown before sign-in, asking for runtime permissions, checking for a rooted
 * device, and showing alerts. The permission list depends on the Android version, only the
 * permissions not yet granted are requested, and subclasses continue in onPermissionsGranted. That
 * callback runs after the popups are answered whether or not anything was granted, so subclasses
 * must check hasRequiredPermissions again.
 */
package in.nic.gimkerala.GIMUIBase;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.core.RootDetector;

/**
 * Base of the screens shown before sign-in: asks for the runtime permissions the app uses, checks
 * the device and shows security alerts. When the permission popups have been answered,
 * onPermissionsGranted is called; features whose permission was refused check it again on use.
 */
public abstract class GIMPublicActivity extends AppCompatActivity {

    /**
     * Request code used to recognise the answer to this class's own permission request in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_REQUIRED_PERMISSIONS = 1001;

    public abstract void onPermissionsGranted();

    public String[] getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        // From Android 13 the notification permission is requested in place of external storage
        // read access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return permissions.toArray(new String[0]);
    }

    public String[] getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public boolean hasRequiredPermissions() {
        return getMissingPermissions().length == 0;
    }

    public void requestRequiredPermissions() {
        String[] missing = getMissingPermissions();
        // When nothing is missing, the callback runs at once without any popup.
        if (missing.length == 0) {
            onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(this, missing, REQUEST_REQUIRED_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read, so a refused permission still leads to
        // onPermissionsGranted.
        if (requestCode == REQUEST_REQUIRED_PERMISSIONS) {
            onPermissionsGranted();
        }
    }

    public boolean isDeviceSecure() {
        // Reports the device as secure only when RootDetector finds no sign of root.
        return !RootDetector.isRooted(getApplicationContext());
    }

    public void showSecurityAlert(String message) {
        // No dialog is built for an activity that is already finishing, since its window may be
        // gone.
        if (isFinishing()) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only closes the dialog; the screen stays open.
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
