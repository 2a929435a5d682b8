/*
 * Shows a dialog where the operator describes a problem and may tick a box to attach a database
 * backup; the text, and optionally the backup file, then go to SupportMail. With the box unticked,
 * the request is logged and mailed at once. With it ticked, the backup is built on a worker thread
 * behind a progress indicator, and the result is posted back to the UI thread. If the backup
 * fails, a second dialog shows the reason and offers to send without the attachment. Every path
 * that opens the mail app first logs the request, with a flag telling whether a backup was
 * attached.
 */
package si.valrinia.POS_local.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.data.BackupShare;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;

/**
 * "Contact support" dialog: the operator writes the problem and can optionally
 * attach a database backup.
 */
public final class SupportRequestDialog {
    private static final String TITLE = "Kontaktiraj podporo";
    private static final String HINT = "Opišite težavo...";
    private static final String ATTACH = "Priloži varnostno kopijo";
    private static final String EMPTY = "Najprej opišite težavo.";

    private static final String BACKUP_FAILED = "Varnostne kopije ni bilo mogoče ustvariti, zato je ni mogoče priložiti.";

    private static final int LINES = 5;

    private SupportRequestDialog() { }

    public static void show(final Activity activity) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Raw pixels, since setPadding takes pixels: 48 at the sides, 24 at the top and none at
        // the bottom.
        int padding = 48;
        body.setPadding(padding, padding / 2, padding, 0);

        final EditText message = new EditText(activity);
        message.setHint(HINT);
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        message.setMinLines(LINES);
        message.setGravity(Gravity.TOP | Gravity.START);
        body.addView(message);

        final CheckBox attach = new CheckBox(activity);
        attach.setText(ATTACH);
        body.addView(attach);

        // The operator sees how big the attachment will be before deciding on it.
        TextView size = new TextView(activity);
        // Measured synchronously when the dialog opens, so the shown size is that of the database
        // at that moment, not at sending time.
        long bytes = BackupShare.databaseBytes(activity);
        size.setText("Velikost baze: " + BackupShare.kilobytes(bytes) + " kB");
        size.setTextSize(12);
        size.setTextColor(ContextCompat.getColor(activity, R.color.tina_middlegrey));
        body.addView(size);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(TITLE)
                .setView(body)
                .setPositiveButton("Pošlji", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed here, so text made only of spaces or line breaks counts as empty
                        // in send().
                        send(activity, message.getText().toString().trim(), attach.isChecked());
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create();
        DialogStyle.show(dialog);
    }

    private static void send(Activity activity, String description, boolean withBackup) {
        // An empty description stops here: nothing is logged or mailed, and only a warning is
        // shown.
        if (description.isEmpty()) {
            Utility.showWarningDialog(activity, EMPTY);
            return;
        }

        if (!withBackup) {
            // Record the support request even without a database attachment.
            EventLog.support(description, false);
            // A null file makes SupportMail compose a text-only message.
            SupportMail.send(activity, description, null);
            return;
        }

        zipAndSend(activity, description);
    }

    private static void zipAndSend(final Activity activity, final String description) {
        // Opened on the UI thread before the worker starts, and closed again on the UI thread once
        // the backup attempt ends, whether it worked or not.
        ApplicationStatusDisplayer.progressOpen(activity, "Varnostna kopija", "Pripravljam ...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                File backup = null;
                Exception failure = null;
                try {
                    // Runs off the UI thread. Any exception is kept instead of thrown, so the UI
                    // callback decides what to do.
                    backup = BackupShare.createBackup(activity);
                } catch (Exception exception) {
                    failure = exception;
                }
                // Copied into final locals because the inner Runnable can only capture effectively
                // final variables.
                final Exception error = failure;
                final File archive = backup;

                // Dialogs and startActivity must run on the UI thread, so the outcome is posted
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationStatusDisplayer.progressClose();

                        // Nothing is logged on failure yet; the follow-up dialog decides whether
                        // anything is sent.
                        if (error != null) {
                            offerWithoutBackup(activity, description, error);
                            return;
                        }

                        // Logged with true only after a backup file exists.
                        EventLog.support(description, true);
                        SupportMail.send(activity, description, archive);
                    }
                });
            }
        }).start();
    }

    private static void offerWithoutBackup(final Activity activity, final String description, Exception error) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Varnostna kopija")
                .setMessage(BACKUP_FAILED + "\n\n" + reason(error))
                .setPositiveButton("Pošlji brez priloge", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logged as without backup because the attachment was dropped; cancelling
                        // instead sends and logs nothing.
                        EventLog.support(description, false);
                        SupportMail.send(activity, description, null);
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create();
        DialogStyle.show(dialog);
    }

    private static String reason(Throwable error) {
        // A null error adds an empty string, so the message ends after the blank line.
        if (error == null) {
            return "";
        }
        String message = error.getMessage();
        // Falls back to the exception's simple class name when it has no message; for example, a
        // bare NullPointerException shows as "NullPointerException".
        return message == null ? error.getClass().getSimpleName() : message;
    }
}
