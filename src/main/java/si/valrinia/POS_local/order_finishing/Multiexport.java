/*
 * Exports a list of selected orders one by one on a background thread, marking each exported and
 * updating it in the local OrderStore while a progress dialog is open. A failure on one order is
 * recorded by invoice number and does not stop the rest. Afterwards one message lists the failures
 * or reports success, and the callback set with setOnSuccess runs. Execute ignores its order
 * argument and returns as soon as the thread starts.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.exporting.OrderExporter;

public class Multiexport extends FinishingOperationBase implements IFinishingOperation {

    /**
     * Set through setOnSuccess before Execute, and run after the loop even when some orders
     * failed.
     */
    Runnable callback;
    /**
     * Set through setOrders before Execute, and read on the export thread.
     */
    List<OrderViewModel> selectedOrders;

    public Multiexport(Activity aOrdersTab, IFinishingOperation next) {
        super(aOrdersTab, next);
    }

    public void setOnSuccess(Runnable callback) {
        this.callback = callback;
    }

    public void setOrders(List<OrderViewModel> selectedOrders) {
        this.selectedOrders = selectedOrders;
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        exportOrders(callback);
    }

    private void exportOrders(Runnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Prosimo počakajte...", "Izvažam dokumente");

                OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
                try {
                    String failed = "";
                    for(OrderViewModel o : selectedOrders) {
                        // The export and the store update share one try, so an order whose local
                        // update fails is also listed as failed, even though its export went
                        // through.
                        try {
                            OrderExporter exporter = new OrderExporter(DataAccessorSingleton.getInstance());
                            exporter.exportOrder(o);
                            o.setExported(true);
                            store.updateOrder(o);
                        } catch (Exception exc) {
                            // For example, if orders 12 and 15 fail, the text becomes "#12, #15, "
                            // and is shown after the error prefix.
                            failed += "#" + o.getInvoiceNumber() + ", ";
                        }
                    }
                    // Afterwards the progress dialog closes, the success message is shown when no
                    // order failed, and the callback runs either way.
                    if(failed.length() > 0)
                        ApplicationStatusDisplayer.displayError(activity, "Izvoz ni uspel! " + failed);

                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);

                    if(failed.length() == 0)
                        ApplicationStatusDisplayer.displayError(activity, "Izvoz uspešen! ");

                    runnable.run();

                } catch (Exception e) {

                    // Reached only for exceptions outside the per-order catch. A connection
                    // failure gets the server-unreachable text, anything else gets the generic
                    // one, and in both cases the callback is not run.
                    if (e instanceof HttpHostConnectException) {
                        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                        ApplicationStatusDisplayer.displayError(activity, "Strežnik ni dostopen! Ali ste povezani na internet? " + e.getMessage());
                    } else {
                        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                        ApplicationStatusDisplayer.displayError(activity, "Izvoz ni uspel! " + e.getMessage());
                    }

                }
            }
        }).start();
    }
}
