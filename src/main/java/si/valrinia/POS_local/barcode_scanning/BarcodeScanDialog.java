/*
 * Shows a one-shot camera scan inside an AlertDialog. open first checks the camera permission; if
 * it is missing, open requests it and remembers to reopen once onRequestPermissionsResult reports
 * a grant. The first code read closes the dialog and releases the camera before the callback gets
 * the value. Dismissing the dialog in any way also releases the camera.
 */
package si.valrinia.POS_local.barcode_scanning;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

/** Reads one barcode with the camera in a dialog, asking for the camera permission first. */
public class BarcodeScanDialog {

    static final int REQUEST_CAMERA = 4712;

    private final Activity activity;
    private final OnBarcode onBarcode;
    private AlertDialog dialog;
    private CameraScanner scanner;
    /**
     * True only while a request started by open is pending, so a later result with the same code
     * does not open the dialog unasked.
     */
    private boolean openWhenPermitted;

    public BarcodeScanDialog(Activity activity, OnBarcode onBarcode) {
        this.activity = activity;
        this.onBarcode = onBarcode;
    }

    /** Whether the device has a camera to scan with. */
    public static boolean available(Context context) {
        return CameraScanner.available(context);
    }

    public void open() {
        if (!CameraScanner.permitted(activity)) {
            openWhenPermitted = true;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        scanner = new CameraScanner(activity, value -> {
            close();
            onBarcode.onBarcode(value);
        }, 0);
        FrameLayout frame = new FrameLayout(activity);
        // The preview is half the screen height, e.g. 960 pixels on a 1920-pixel-tall display.
        int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.5f);
        frame.addView(scanner.view(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Skeniraj barkodo")
                .setView(frame)
                .setNegativeButton("Prekliči", null)
                .setOnDismissListener(d -> releaseCamera())
                .show();
    }

    public void onPause() {
        close();
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA || !openWhenPermitted) return;
        openWhenPermitted = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) open();
    }

    private void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        releaseCamera();
    }

    private void releaseCamera() {
        if (scanner != null) {
            scanner.release();
            scanner = null;
        }
    }
}
