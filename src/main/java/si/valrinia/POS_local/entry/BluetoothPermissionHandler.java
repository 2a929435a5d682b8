package si.valrinia.POS_local.entry;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the Bluetooth permission the printers need (Android 12 and later) as soon as it is
 * created, and reports the outcome. Below Android 12, or when it is already held, it reports
 * granted at once.
 */
public class BluetoothPermissionHandler {
    static final int BLUETOOTH_PERMISSION_CODE = 1;

    public interface PermissionRequestResult {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    private final PermissionRequestResult result;

    public BluetoothPermissionHandler(Activity activity, PermissionRequestResult result) {
        this.result = result;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED) {
            result.onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    BLUETOOTH_PERMISSION_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != BLUETOOTH_PERMISSION_CODE)
            return;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            result.onPermissionGranted();
        else
            result.onPermissionDenied();
    }
}
