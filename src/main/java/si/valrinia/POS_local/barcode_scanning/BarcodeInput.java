/*
 * Feeds barcodes from two sources to one OnBarcode callback: a hidden text field that a hardware
 * scanner types into, and a CameraScanner preview added to the parent view. The owning activity
 * must forward onCreate, the resume/pause/destroy calls and permission results. Each of these sets
 * the resumed flag and then calls updateCamera. updateCamera compares whether a camera is wanted
 * now with whether one exists, and adds or tears down the preview to match.
 */
package si.valrinia.POS_local.barcode_scanning;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.cards.settings.NastavitveSkeniranjaActivity;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The barcode input of a window: a hardware scanner ("gun") types the code into a hidden field and
 * ends it with Enter; with the camera switched on in continuous mode ("kameramode" VEDNO) and the
 * preview allowed, the camera preview in the parent scans as well.
 */
public class BarcodeInput {

    /**
     * onRequestPermissionsResult ignores any other request code, including BarcodeScanDialog's
     * 4712.
     */
    private static final int REQUEST_CAMERA = 4713;

    private final Activity activity;
    private final ViewGroup parent;
    private final int gunViewId;
    private final OnBarcode onBarcode;
    private EditText gun;
    private CameraScanner camera;
    private boolean previewAllowed;
    private boolean resumed;
    /**
     * Set once the permission has been requested, so a refusal is not asked again on every resume
     * or setting change for the life of this instance.
     */
    private boolean permissionAsked;

    public BarcodeInput(Activity activity, View parent, int gunViewId, OnBarcode onBarcode) {
        this.activity = activity;
        this.parent = (ViewGroup) parent;
        this.gunViewId = gunViewId;
        this.onBarcode = onBarcode;
    }

    public void onCreate() {
        gun = parent.findViewById(gunViewId);
        // Without the field in the parent, no key listeners are set, but the camera path still
        // works.
        if (gun == null) return;
        gun.setShowSoftInputOnFocus(false);
        gun.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                deliver();
                return true;
            }
            return false;
        });
        // Enter is consumed on both key down and key up, but the code is delivered only on up, so
        // one press sends one code.
        gun.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_ENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) deliver();
            return true;
        });
    }

    /** Hands on the typed code, if any, and clears the field for the next one. */
    private void deliver() {
        String code = gun.getText().toString().trim();
        gun.setText("");
        if (!code.isEmpty()) onBarcode.onBarcode(code);
    }

    public void setPreviewAllowed(boolean allowed) {
        previewAllowed = allowed;
        updateCamera();
    }

    public void onResume() {
        resumed = true;
        if (gun != null) gun.requestFocus();
        updateCamera();
    }

    public void onPause() {
        resumed = false;
        updateCamera();
    }

    public void onDestroy() {
        resumed = false;
        updateCamera();
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only a grant retries; after a denial the camera stays off, and permissionAsked keeps
            // it from being asked again.
            updateCamera();
        }
    }

    /**
     * All five must hold: the window is resumed, the caller allowed the preview, cameraIsOn() is
     * true, "kameramode" is not "GUMB", and a camera exists. Failing any one of them removes the
     * preview.
     */
    private boolean cameraWanted() {
        return resumed && previewAllowed && NastavitveSkeniranjaActivity.cameraIsOn()
                && !"GUMB".equals(GPersistentString.Get("kameramode"))
                && CameraScanner.available(activity);
    }

    /** Shows the camera preview when it is wanted, and removes it otherwise. */
    private void updateCamera() {
        if (!cameraWanted()) {
            if (camera != null) {
                parent.removeView(camera.view());
                camera.release();
                camera = null;
            }
            return;
        }
        // A preview that already exists is kept, so repeated calls do not stack previews.
        if (camera != null) return;
        if (!CameraScanner.permitted(activity)) {
            if (!permissionAsked) {
                permissionAsked = true;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
            return;
        }
        // GGlobals.scaningSpeed becomes the scanner's pause in milliseconds after each read. The
        // preview spans the full width and a quarter of the screen height, e.g. 480 pixels on a
        // 1920-pixel-tall display.
        camera = new CameraScanner(activity, onBarcode, GGlobals.scaningSpeed);
        int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.25f);
        parent.addView(camera.view(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
    }
}
