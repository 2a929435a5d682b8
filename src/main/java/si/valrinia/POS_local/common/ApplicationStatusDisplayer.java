package si.valrinia.POS_local.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

/**
 * The one modal progress dialog of the app, plus a plain error message box.
 * Only one progress dialog is open at a time; opening another closes the first.
 */
public class ApplicationStatusDisplayer {

    private static final String PROSIMO_POCAKAJTE = "Prosimo počakajte...";

    private static ProgressDialog progress;

    public static void progressOpen(Activity activity, String title, String message) {
        dismiss();
        // A finishing screen can no longer show a window.
        if (activity == null || activity.isFinishing()) return;
        progress = new ProgressDialog(activity);
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();
    }

    /** Closes the open progress dialog, if any, on the main thread. */
    public static void progressClose() {
        if (Looper.myLooper() == Looper.getMainLooper()) dismiss();
        else new Handler(Looper.getMainLooper()).post(ApplicationStatusDisplayer::dismiss);
    }

    public static void progressOpenOnUiThread(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(() -> progressOpen(activity, title, message));
    }

    public static void progressCloseOnUiThread(Activity activity) {
        activity.runOnUiThread(ApplicationStatusDisplayer::dismiss);
    }

    public static void prosimoPocakajte(Activity activity, String message) {
        progressOpen(activity, PROSIMO_POCAKAJTE, message);
    }

    /** Shows the progress for the given time, then closes it. */
    public static void fakeWait(Activity activity, String message, int milliseconds) {
        progressOpen(activity, PROSIMO_POCAKAJTE, message);
        final ProgressDialog opened = progress;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (progress == opened) dismiss();
        }, milliseconds);
    }

    /** Shows the message in a dialog with an OK button; may be called from any thread. */
    public static void displayError(final Activity activity, final String message) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            DialogStyle.show(new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton("V redu", null)
                    .create());
        });
    }

    private static void dismiss() {
        if (progress == null) return;
        try {
            if (progress.isShowing()) progress.dismiss();
        } catch (IllegalArgumentException detached) {
            // The window of a destroyed activity is already gone.
        }
        progress = null;
    }
}
