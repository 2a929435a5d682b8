/*
 * Runs database backup and restore jobs on background threads. Each job is wrapped in a progress
 * dialog, an event-log entry and a result dialog. The three restore entry points differ only in
 * the progress text, database label, backup name and work they pass to the private restore helper,
 * which owns the shared success and failure flow. The activity is kept for the object's whole
 * lifetime and serves both as the context for data access and for posting dialogs to the UI
 * thread.
 */
package si.valrinia.POS_local;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.DocumentName;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.DataBackup;
import si.valrinia.POS_local.data.LocalRestore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;

public class DatabaseBackup {

    Activity activity;

    public DatabaseBackup(Activity activity) {
        this.activity = activity;
    }

    /**
     * With no error callback, a failure shows the default error dialog instead.
     */
    public void backupDatabase(Runnable onSuccess) {
        this.backupDatabase(onSuccess, null);
    }

    /**
     * Returns at once because the backup runs on a new thread. onSuccess is called on that worker
     * thread, so a caller that touches views must post to the UI thread itself. onError, by
     * contrast, is posted to the UI thread for it.
     */
    public void backupDatabase(Runnable onSuccess, Runnable onError) {
        DataBackup backup = new DataBackup(activity, DataAccessorSingleton.getInstance());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", "Arhiviram...");
                    backup.Backup();

                    // The success entry is logged only after Backup() returns normally. Any
                    // exception jumps straight to the failure entry below.
                    EventLog.backup("Birobox", "", true, null);

                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    if(onSuccess != null)
                        onSuccess.run();

                } catch (Exception ex) {
                    EventLog.backup("Birobox", "", false, ex.getMessage());
                    // The progress dialog is closed on failure as well, before any error callback
                    // or dialog runs.
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    if(onError != null)
                        activity.runOnUiThread(onError);
                    else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showErrorDialog(activity, "Arhiviranje podakov neuspešno!", ex);
                            }
                        });
                    }
                }

            }
        }).start();
    }

    /**
     * rdbms_backup is both handed to DataBackup.Restore and recorded as the backup name in the
     * event log.
     */
    public void restoreDatabase(final String rdbms_backup) {
        restore("Restavriram arhiv...", "Birobox", rdbms_backup, new RestoreWork() {
            public void run() throws Exception {
                DataBackup backup = new DataBackup(
                        activity,
                        DataAccessorSingleton.getInstance()
                );

                backup.Restore(rdbms_backup);
            }
        });
    }

    /**
     * Only the file name, not its full path, is recorded in the event log.
     */
    public void restoreFromFile(final File backup) {
        restore("Obnavljam iz datoteke...", "lokalno", backup.getName(), new RestoreWork() {
            public void run() throws Exception {
                LocalRestore.restore(activity, backup);
            }
        });
    }

    public void restoreFromUri(final Uri uri) {
        // DocumentName.of is evaluated on the calling thread, before the worker thread starts.
        restore("Obnavljam iz datoteke...", "lokalno", DocumentName.of(activity, uri), new RestoreWork() {
            public void run() throws Exception {
                LocalRestore.restore(activity, uri);
            }
        });
    }

    /**
     * Works like Runnable but may throw checked exceptions, so restore can send every failure to
     * its single catch block.
     */
    private interface RestoreWork {
        void run() throws Exception;
    }

    /**
     * database and rdbms_backup are used only for the event log entries. The actual restore is
     * whatever the RestoreWork does.
     */
    private void restore(final String progressDescription, final String database,
                         final String rdbms_backup, final RestoreWork work) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    ApplicationStatusDisplayer.progressOpenOnUiThread(
                            activity, "Nalagam", progressDescription
                    );

                    work.run();

                    EventLog.restore(database, rdbms_backup, true, null);

                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);

                    // The success dialog cannot be cancelled and has no button, so it stays on
                    // screen until the app is restarted, as its text asks.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView textView = new TextView(activity);
                            textView.setText("Uspešno restavrirana baza. Prosimo da pred nadaljevanjem uporabe ponovno zaženete aplikacijo.");
                            textView.setPadding(40, 40, 40, 40);

                            new AlertDialog.Builder(activity)
                                    .setTitle("Opozorilo")
                                    .setView(textView)
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                    });

                } catch (final Exception ex) {
                    EventLog.restore(database, rdbms_backup, false, ex.getMessage());
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the exception message is shown here, whereas a failed backup
                            // gets the full error dialog.
                            Utility.showWarningDialog(activity, "Neuspešno restavriranje baze: " + ex.getMessage());
                        }
                    });

                }

            }
        }).start();
    }
}
