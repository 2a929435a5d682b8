package si.valrinia.POS_local.error_handling;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.common.DialogStyle;

/** Error and warning message boxes; they may be called from any thread. */
public class Utility {

    private static final String TAG = "Utility";

    /** Shows the message of a failure; the exception goes to the log. */
    public static void showErrorDialog(Activity activity, String message, Throwable error) {
        Log.e(TAG, message == null ? "" : message, error);
        String text = message == null || message.isEmpty()
                ? (error == null ? "Prišlo je do napake." : String.valueOf(error))
                : message;
        show(activity, "Napaka", text, null);
    }

    public static void showWarningDialog(Activity activity, String message) {
        show(activity, null, message, null);
    }

    /** As {@link #showWarningDialog(Activity, String)}; onClosed runs once the dialog is closed. */
    public static void showWarningDialog(Activity activity, String message, Runnable onClosed) {
        show(activity, null, message, onClosed);
    }

    private static void show(final Activity activity, final String title, final String message, final Runnable onClosed) {
        activity.runOnUiThread(() -> {
            // A screen that is going away can't show a window any more.
            if (activity.isFinishing()) {
                if (onClosed != null) onClosed.run();
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("V redu", null)
                    .create();
            if (onClosed != null) dialog.setOnDismissListener(d -> onClosed.run());
            DialogStyle.show(dialog);
        });
    }
}
