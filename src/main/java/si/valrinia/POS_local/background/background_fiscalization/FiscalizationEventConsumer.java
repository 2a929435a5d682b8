/*
 * Turns the result of an unfiscalized-invoice check into dialogs and a success or failure signal
 * for a listener. An event with an error shows an error dialog. Overdue invoices get a blocking
 * dialog that either restarts the entry screen or, after a service-mode password, falls through to
 * the normal warning. Other unfiscalized invoices get a warning showing the time left for each,
 * with a button that hands the list to BatchFiscallizeOrders. While service mode is active, an
 * event is ignored and the listener hears nothing.
 */
package si.valrinia.POS_local.background.background_fiscalization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.error_handling.Utility;

public class FiscalizationEventConsumer {

    Activity activity;
    FiscalizationEvent event;
    FiscalizationEventConsumerListener fiscalizationListener;
    /**
     * Only the listener constructor passes this, so only then can the batch call back into
     * fiscalizationListener after its own dialog closes.
     */
    BatchFiscallizeOrders batchFiscallize;

    public FiscalizationEventConsumer(Activity activity){
        this.activity = activity;
        this.batchFiscallize = new BatchFiscallizeOrders(activity);
    }

    public FiscalizationEventConsumer(Activity activity, FiscalizationEventConsumerListener fiscalizationListener){
        this.activity = activity;
        this.batchFiscallize = new BatchFiscallizeOrders(activity, this);
        this.fiscalizationListener = fiscalizationListener;
    }

    public void CunsumeEvent(FiscalizationEvent event) {
        // Kept so the service-mode callback in the critical dialog can read the unfiscalized list
        // later.
        this.event = event;
        if (!ServiceModeDialog.isServiceModeActive) {
            if (event.error != null) {
                Utility.showErrorDialog(activity,
                        "Pri preverjanju fiskaliziranih računov je prišlo do napake. Prosimo kontaktirajte podporo!",
                        event.error);
                if(fiscalizationListener != null) {
                    fiscalizationListener.onFiscalizationFail();
                }
            } else {
                // Overdue invoices take priority over the plain list. The checking service also
                // adds each overdue invoice to the unfiscallized list, so after service mode the
                // same invoices appear again in the warning.
                if (!event.overdue.isEmpty()) {
                    showCriticalUnfiscalizedInvoicesDialog(activity);
                } else if (!event.unfiscallized.isEmpty()) {
                    showNonCriticalUnfiscalizedInvoicesDialog(activity, event.unfiscallized);
                } else {
                    // Nothing left to fiscalize counts as success.
                    if(fiscalizationListener != null) {
                        fiscalizationListener.onFiscalizationSuccess();
                    }
                }
            }
        }
    }

    private void showCriticalUnfiscalizedInvoicesDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("POZOR")
                .setMessage("Presegli ste FURS omejitev za čas neizvedene fiskalizacije. \nRačun je potrebno fiskalizirati v roku 48 ur od časa izdaje računa. Za servisni način, prosimo pokličite podporo! \nNadaljna uporaba blagajne ni mogoča!")
                .setPositiveButton("PREKLIČI", (dialog, which) -> {
                    Intent intent = new Intent(context, EntryActivity.class);
                    // Starts the entry screen as the root of a fresh task, clearing the current
                    // activity stack, so the register cannot be used from this screen any further.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                })
                .setNeutralButton("VKLOPI SERVISNI NAČIN", (dialog, which) -> {
                    // The callback passed here shows the warning for the stored event's
                    // unfiscalized list only when that list is not empty.
                    new ServiceModeDialog().showServiceModePasswordDialog(context, dialog, ()->{
                        if(!event.unfiscallized.isEmpty()) {
                            showNonCriticalUnfiscalizedInvoicesDialog(activity, event.unfiscallized);
                        }
                    });
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showNonCriticalUnfiscalizedInvoicesDialog(Context context, List<OrderViewModel> unfiscalizedList) {
        StringBuilder message = new StringBuilder("Imate nefiskalizirane račune:\n\n");

        Date currentDate = new Date();
        for (OrderViewModel order : unfiscalizedList) {
            // Time left of the 48-hour window in milliseconds. An invoice 10 h 30 min old leaves
            // 37 h 30 min, shown as 37 ur, 30 minut. Past the deadline the value is negative: an
            // invoice 50 h 15 min old gives -2 hours and -15 minutes.
            long timeRemaining = 48 * 60 * 60 * 1000 - (currentDate.getTime() - order.getDate().getTime());
            long hours = TimeUnit.MILLISECONDS.toHours(timeRemaining);
            // Total minutes minus the whole hours already shown, leaving 0 to 59, or down to -59
            // when the time left is negative.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeRemaining) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeRemaining));

            message.append(order.getInvoiceNumber())
                    .append(" - še ")
                    .append(hours)
                    .append(" ur, ")
                    .append(minutes)
                    .append(" minut\n");
        }

        message.append("\nProsimo, fiskalizirajte jih čim prej.");

        new AlertDialog.Builder(context)
                .setTitle("Opozorilo")
                .setMessage(message.toString())
                .setPositiveButton("Fiskaliziraj", (dialog, which) -> {
                   // The outcome and the listener call come later from the batch's own dialog, not
                   // from here.
                   batchFiscallize.fiscallizeOrders(unfiscalizedList);
                }).setNegativeButton("Zapri", (dialog, which) ->{
                    dialog.dismiss();
                    // Closing the warning without fiscalizing is reported as a failure.
                    if (fiscalizationListener != null) {
                        fiscalizationListener.onFiscalizationFail();
                    }
                })
                .create()
                .show();
    }

    /**
     * Receives the outcome: success when nothing is left unfiscalized or the batch succeeded, and
     * failure on an error, a closed warning or a failed batch.
     */
    public interface FiscalizationEventConsumerListener{
        void onFiscalizationSuccess();
        void onFiscalizationFail();
    }
}
