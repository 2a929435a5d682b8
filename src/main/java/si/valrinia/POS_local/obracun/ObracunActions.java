/*
 * Runs the two settlement actions started from an Activity. The X action checks that a pending
 * report exists and then opens a preview of it. Closing the register (Z) runs in this order: a
 * fiscalization check, a yes/no confirmation, creation of the next Z report, a database backup,
 * printing, and then ZObracunCompose.afterClosing. The printing step and afterClosing run whether
 * the backup or the printing succeeds or fails.
 */
package si.valrinia.POS_local.obracun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.DatabaseBackup;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEvent;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEventConsumer;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationService;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.export.cumulative.SecurePrintGetCredentials;
import si.valrinia.POS_local.mail.ZObracunCompose;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

public final class ObracunActions
{
    private ObracunActions() { }

    /**
     * getXObracun is called only so its exception can stop the action; the returned report itself
     * is not used.
     */
    public static void xObracun(final Activity activity)
    {
        ObracunRepository repository = new ObracunRepository(activity);

        try
        {
            repository.getXObracun();
        }
        catch (Exception exception)
        {
            // The repository's message tells the user whether there are no documents at all or no
            // new ones.
            Utility.showWarningDialog(activity, exception.getMessage());
            return;
        }

        Intent intent = new Intent(activity, ZObracunPreviewActivity.class);
        // Id 0 makes the preview work on the pending report and its pending orders, not on a
        // stored Z report.
        intent.putExtra("EXTRA_ZOBRACUN_ID", 0L);
        activity.startActivity(intent);
    }

    /**
     * Checks fiscalization first. The progress dialog opened here is closed once the check has
     * run, whichever dialog the consumer then shows.
     */
    public static void zakljuciBlagajno(final Activity activity)
    {
        ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "", "Checking for unfiscalized invoices...");
        // The check runs right here on the calling thread, and the event it returns is passed to
        // the consumer below.
        FiscalizationEvent fiscalizationEvent = FiscalizationService.checkAndHandleUnfiscalizedInvoices(activity.getApplicationContext());

        FiscalizationEventConsumer eventConsumer = new FiscalizationEventConsumer(activity, new FiscalizationEventConsumer.FiscalizationEventConsumerListener()
        {
            @Override
            public void onFiscalizationSuccess()
            {
                ApplicationStatusDisplayer.progressClose();
                confirmAndClose(activity);
            }

            @Override
            public void onFiscalizationFail()
            {
                ApplicationStatusDisplayer.progressClose();
                new AlertDialog.Builder(activity)
                        .setTitle("NOTE")
                        .setMessage("Please try again later!")
                        .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
            }
        });

        // The progress dialog is closed before the event is handled, so it is gone even if the
        // consumer calls neither listener method.
        ApplicationStatusDisplayer.progressClose();
        eventConsumer.CunsumeEvent(fiscalizationEvent);
    }

    private static void confirmAndClose(final Activity activity)
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the "DA" button closes the register; "NE" does nothing.
                if (which != DialogInterface.BUTTON_POSITIVE)
                    return;

                close(activity);
            }
        };

        new AlertDialog.Builder(activity)
                .setMessage("Ali želite zaključiti blagajno? Te akcije ne bo mogoče izničiti.")
                .setPositiveButton("DA", listener)
                .setNegativeButton("NE", listener)
                .create()
                .show();
    }

    private static void close(final Activity activity)
    {
        try
        {
            ObracunRepository repository = new ObracunRepository(activity);
            // Throws with the repository's "nothing to close" message when no report could be
            // created; the catch below shows it as an error dialog.
            repository.createNextZObracun();

            List<Obracun> obracuni = repository.getAllZObracun();
            // Takes the first report returned by getAllZObracun; an empty list throws
            // IndexOutOfBoundsException, which the catch below shows as an error.
            final Obracun obracun = obracuni.get(0);

            // Prints the report and then runs afterClosing, and is shared by both outcomes of the
            // backup.
            final Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    print(activity, obracun, "Z Obračun št.: " + obracun.getNumber(),
                            new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ZObracunCompose.afterClosing(activity, obracun);
                        }
                    });
                }
            };

            DatabaseBackup backup = new DatabaseBackup(activity);
            // On success the task is posted to the UI thread. On failure a dialog that can't be
            // cancelled warns the user, and its OK button runs the task, so the printing step and
            // afterClosing still follow.
            backup.backupDatabase(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.runOnUiThread(task);
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(activity)
                            .setTitle("OPOZORILO")
                            .setMessage("Arhiviranje na strežnik ni uspelo (ni internetne povezave).\n\nZ obračun je bil shranjen lokalno.")
                            .setPositiveButton("OK", (dialog, which) -> {
                                dialog.dismiss();
                                task.run();
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        }
        catch (Exception exception)
        {
            Utility.showErrorDialog(activity, exception.getMessage(), exception);
        }
    }

    private static void print(final Activity activity, final Obracun obracun, final String type,
                              final Runnable onComplete)
    {
        // With no ready printer, printing is skipped but onComplete still runs, so the steps after
        // printing are not lost.
        if (!PrinterAvailability.isReady())
        {
            onComplete.run();
            return;
        }

        new SecurePrintGetCredentials(activity, newAccountData ->
        {
            // The credentials from SecurePrintGetCredentials are passed to the formatter, so
            // printing can only start once that lookup calls back.
            ZObracunFormatter formatter = new ZObracunFormatter(32, newAccountData);

            try
            {
                ArrayList<String> lines = formatter.Format(activity
                        .getApplicationContext(), obracun, type);

                // The same onComplete is given for both outcomes, so it runs whether or not
                // printing succeeds.
                PrintImmediatelyOrDelay_Switch manager =
                        new PrintImmediatelyOrDelay_Switch(true, activity, onComplete,
                                onComplete);

                manager.Go(lines);
            }
            catch (Exception exception)
            {
                Utility.showErrorDialog(activity, exception.getMessage(), exception);
                // A formatting or printing setup failure shows the error and still continues with
                // onComplete.
                onComplete.run();
            }
        }).print();
    }
}
