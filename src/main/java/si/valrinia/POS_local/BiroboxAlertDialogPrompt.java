/*
 * Builds and shows a two-button question dialog whose positive button runs a caller-supplied
 * action. Any exception the action throws is caught and shown as an error dialog for the same
 * activity, so it does not escape the click handler.
 */
package si.valrinia.POS_local;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.Callable;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.error_handling.Utility;

/** A yes/no question; the yes button runs the given action. */
public class BiroboxAlertDialogPrompt {

    /**
     * Empty title shows none, empty button texts give "Da" and "Ne".
     */
    public void show(final Activity activity, String message, String title, String yesText, String noText,
                     final Callable<Integer> onYes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(yesText == null || yesText.isEmpty() ? "Da" : yesText, (d, which) -> {
                    try {
                        onYes.call();
                    } catch (Exception e) {
                        Utility.showErrorDialog(activity, e.getMessage(), e);
                    }
                })
                .setNegativeButton(noText == null || noText.isEmpty() ? "Ne" : noText, null);
        // The title is set only when it is non-empty, so a null or empty title gives a dialog with
        // no header rather than a blank one.
        if (title != null && !title.isEmpty()) builder.setTitle(title);
        DialogStyle.show(builder.create());
    }
}
