/*
 * Makes sure the app has storage access and then calls the onStart callback. On Android 11 (API R)
 * and later, all-files access can only be granted in system settings, so a dialog sends the user
 * there. Older versions ask for runtime read and write permission, and the answer comes back
 * through the activity's onRequestPermissionsResult, which forwards it here. The activity calls
 * the check from onCreate and from every onResume, so returning from settings runs it again. One
 * shared dialog reference keeps prompts from stacking and is dismissed once access is granted.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class FiscalizationActivity_PermissionHandler {
    static final int EXTERNAL_STORAGE_PERMISSION_CODE = 0;

    FiscalizationActivity activity;
    Runnable onStart;

    public FiscalizationActivity_PermissionHandler(FiscalizationActivity activity, Runnable onStart) {
        this.activity = activity;
        this.onStart = onStart;
    }

    public void ensureRequiredPermissions_Then_Start() {
        // ensure the required storage permission before starting

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // On Android 11 and later, all-files access can be granted only in system settings, so
            // the user is sent there through a dialog. The check runs again on each onResume after
            // the user returns.
            if (!Environment.isExternalStorageManager()) {

                showAlertDialog();
            } else {
                granted();
            }
        } else {

            int write = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            // Zero equals PackageManager.PERMISSION_GRANTED, and both read and write permission
            // are needed before starting.
            if (read == 0 && write == 0) {
                granted();
            } else {

                String permission[] = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The answer comes back with this request code in onRequestPermissionsResult
                // below.
                ActivityCompat.requestPermissions(activity, permission, EXTERNAL_STORAGE_PERMISSION_CODE);
            }

        }
    }

    /**
     * This can run on every onResume once access is held; the activity's started flag makes later
     * onStart calls do nothing.
     */
    private void granted() {
        dismissAsking();
        onStart.run();
    }

    private AlertDialog asking;
    private void showAlertDialog(){
        // Skips the prompt if it is already visible, since the check runs again on each resume and
        // after each denial.
        if (asking!=null && asking.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Aplikacija potrebuje dodatno dovoljenje.");
        builder.setMessage("S pritiskom na OK se bodo odprle nastavitve dovoljenja za telefon. V nastavitvah prosimo izberite aplikacijo Taxphone in ji odobrite zahtevano dovoljenje, nato pa se vrnite v aplikacijo.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPermissionSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel is treated as leaving: the activity returns outcome false and finishes.
                activity.onBackPressed();
            }
        });
        asking= builder.create();
        asking.show();
    }

    private void dismissAsking(){
        if (asking==null) return;

        try{
            if (asking.isShowing()) asking.dismiss();
        } catch (Exception ex){
            // ignore
        }
        // Clearing the reference lets the next denial build a new dialog instead of skipping it.
        asking = null;
    }

    private void showPermissionSettings(){
        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException x) {
            // If no settings screen handles the intent, the error is logged and the prompt is
            // shown again.
            x.printStackTrace();
            dismissAsking();
            showAlertDialog();
        }
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_CODE:
                // Both results must be granted; the length check also covers an empty array, which
                // the system returns when the request is interrupted. Otherwise the same dialog is
                // shown, and its OK opens the all-files access settings screen.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    granted();
                } else {
                    showAlertDialog();
                }
                break;
        }
    }
}
