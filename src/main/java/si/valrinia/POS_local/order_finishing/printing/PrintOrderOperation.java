/*
 * Finishing-chain step that prints the invoice (račun) and advances the chain once printing
 * settles. Execute only posts run to the UI thread. run stores the order and data in fields,
 * attaches a saved delivery-note signature, calls StornoReference.fill, formats the lines with
 * RacunFormatter and hands them to PrintImmediatelyOrDelay_Switch. On success, Finish records the
 * print with the current copy mark, increments the copy number, saves the order and calls the next
 * operation. On failure, the next operation is called directly, without the print record or the
 * copy update.
 */
package si.valrinia.POS_local.order_finishing.printing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.StornoReference;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.FinishingOperationBase;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_formatting_serialization.RacunFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

public class PrintOrderOperation extends FinishingOperationBase implements IFinishingOperation {

    /** Request code used when starting the document renderer activity. */
    public static final int RESULT_CODE_ON_FINISH = 9382;

    boolean printImmediately;
    /**
     * data and model are set in run and read later by Finish and by the fail callback, so they
     * always refer to the most recent run.
     */
    HashMap<String, String> data;
    OrderViewModel model;
    FursFiscalData fursFiscalData;

    public PrintOrderOperation(Activity activity, boolean printImmediately, FursFiscalData fursFiscalData, IFinishingOperation next)
    {
        super(activity, next);
        this.printImmediately = printImmediately;
        this.fursFiscalData = fursFiscalData;
    }

    @Override
    public void Execute(HashMap<String, String> data, final OrderViewModel order) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check in run happens on the UI thread, so a null order throws there and
                // not to the caller of Execute.
                PrintOrderOperation.this.run(data, order);
            }
        });
    }

    private void run(HashMap<String, String> data, OrderViewModel order){
        if(order == null)
            throw new IllegalArgumentException("Order model cannot be null.");

        this.model = order;
        this.data = data;
        // The signature and the storno reference are put on the model first, so that
        // RacunFormatter sees them when it formats the order.
        loadSignature(order);
        StornoReference.fill(activity, order);
        ArrayList<String> contentToPrint = new ArrayList<>();
        try {
            contentToPrint = new RacunFormatter(this.fursFiscalData, 32).Format(order);
            // A non-empty Elly slip string is appended as one extra line after the formatted
            // invoice.
            if(order.getEllySlip() != null && !order.getEllySlip().equals(""))
                contentToPrint.add(order.getEllySlip());
        } catch (Exception ex) {
            // A formatting failure shows its message and stops here, so neither Finish nor the
            // next operation runs.
            Utility.showWarningDialog(activity, ex.getMessage());
            return;
        }

        new PrintImmediatelyOrDelay_Switch(
                printImmediately,
                activity,
                ()->{try{ Finish(); } catch(Exception e){throw new RuntimeException();}},
                ()->{
                    try {
                        if (next != null)
                            next.Execute(data, model);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .Go(contentToPrint);
    }

    /**
     * Attaches the saved dobavnica signature.
     * No-op when already present, when it is not a delivery (Dobavnica), or when
     * it is a storno invoice.
     */
    private void loadSignature(OrderViewModel order) {
        if (order.getSignature() != null) return;
        if (!"Dobavnica".equals(order.getPaymentMethod())) return;
        if (order.getIsStornoInvoice()) return;
        try {
            order.setSignature(OrderStore.Factory
                    .getStore(activity.getApplicationContext())
                    .getSignature(order.getId()));
        } catch (Exception ignored) {
            // A missing signature is recoverable — print without it.
        }
    }

    private void Finish() throws Exception {
        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());

        // An order without an id gets no print record, but its copy number is still increased and
        // the order saved.
        if (model.getId() != null) {
            store.recordPrint(model.getId(), copyMarkOf(model));
        }

        model.increaseStevilkaKopije();
        store.updateOrder(model);

        if (next != null) next.Execute(data, model);
    }

    /**
     * A null copy number counts as 0, so a model whose getStevilkaKopije is null records mark 0.
     */
    private static int copyMarkOf(OrderViewModel order) {
        Integer copy = order.getStevilkaKopije();
        return copy == null ? 0 : copy;
    }
}
