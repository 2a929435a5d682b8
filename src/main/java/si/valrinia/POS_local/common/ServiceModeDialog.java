/*
 * Shows password prompts that gate service mode and service-only actions, each checked against a
 * code derived from today's date. A correct entry either sets the static isServiceModeActive flag
 * and dismisses the caller's dialog, or just runs the callback. A wrong entry goes through
 * onWrongCode, which reopens the same prompt until the failure limit closes the host Activity.
 */
package si.valrinia.POS_local.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ServiceModeDialog {

    public interface Callback {
        void onSuccess();
    }

    private static final int MAX_RETRIES = 3;
    private static final int DAYS_AHEAD = 5;

    public static boolean isServiceModeActive = false;
    /**
     * Counts wrong entries on this instance, and misses from both prompts add up toward
     * MAX_RETRIES.
     */
    private int retryCount = 0;

    /**
     * The caller's dialog is closed only after a correct code; with cancelable off and no cancel
     * button, entering a code is the only way out of this prompt.
     */
    public void showServiceModePasswordDialog(Context context, DialogInterface dialog, Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Vnesite geslo za servisni način");

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("Potrdi", (DialogInterface d, int which) -> {
            String password = input.getText().toString();

            if (isServiceCode(password)) {
                isServiceModeActive = true;
                dialog.dismiss();
                Toast.makeText(context, "Servisni način aktiviran", Toast.LENGTH_SHORT).show();
                if (callback != null) callback.onSuccess();
            } else {
                // Builds a fresh prompt for the retry, since the alert closes itself when its
                // button is pressed.
                onWrongCode(context, () -> showServiceModePasswordDialog(context, dialog, callback));
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    public void askForServiceCode(Context context, Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Vnesite servisno kodo");
        builder.setMessage("Za spremembo konfiguracije blagajne pokličite podporo.");

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("Potrdi", (DialogInterface dialog, int which) -> {
            String entered = input.getText().toString();
            if (isServiceCode(entered)) {
                if (callback != null) callback.onSuccess();
            } else {
                onWrongCode(context, () -> askForServiceCode(context, callback));
            }
        });

        // Cancel closes this prompt without running the callback or counting a failure.
        builder.setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);
        builder.create().show();
    }

    private void onWrongCode(Context context, Runnable retry) {
        retryCount++;
        // With MAX_RETRIES at 3, the first and second misses show a toast and reopen the prompt,
        // and the third finishes the context if it is an Activity.
        if (retryCount >= MAX_RETRIES) {
            Toast.makeText(context, "Preveč napačnih poskusov! Aplikacija se zapira.", Toast.LENGTH_SHORT).show();
            if (context instanceof Activity) ((Activity) context).finish();
        } else {
            Toast.makeText(context, "Napačno geslo. Poskusite znova.", Toast.LENGTH_SHORT).show();
            retry.run();
        }
    }

    /** Servisna koda = datum čez DAYS_AHEAD dni v formatu yyyyMMdd. */
    private boolean isServiceCode(String input) {
        // Computed at each check from the local calendar day, so the accepted code changes at
        // local midnight; any exception counts as a mismatch.
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, DAYS_AHEAD);
            Date date = calendar.getTime();
            String formatted = new SimpleDateFormat("yyyyMMdd").format(date);
            return formatted.equals(input);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isServiceModeActive() {
        return isServiceModeActive;
    }
}
