/*
 * Fiscalizes a batch of orders and reports one outcome for the whole batch. Each order goes
 * through a fiscalization operation wrapped in NewThread. On success it passes through an export
 * step when data is not kept on the device, then into a callback that marks the order's slot in a
 * shared results list and counts down a shared latch. The failure callback marks the slot as
 * failed and also counts down. A separate waiting thread blocks on the latch, shows a success or
 * failure dialog on the UI thread and, after OK, notifies the listener of the consumer given at
 * construction.
 */
package si.valrinia.POS_local.background.background_fiscalization;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.order_finishing.ExportOrderOperation;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_finishing.NewThread;
import si.valrinia.POS_local.order_finishing.RunnableOperation;

public class BatchFiscallizeOrders {

    Activity activity;
    /**
     * Stays null with the one-argument constructor, and then the closing dialogs notify nobody.
     */
    FiscalizationEventConsumer fiscalizationEventConsumer;

    public BatchFiscallizeOrders(Activity activity) {
        this.activity = activity;
    }

    public BatchFiscallizeOrders(Activity activity, FiscalizationEventConsumer fiscalizationEventConsumer){
        this.activity = activity;
        this.fiscalizationEventConsumer = fiscalizationEventConsumer;
    }

    public void fiscallizeOrders(List<OrderViewModel> nonCriticalOrders) {

        // One slot per order, in list order: 0 means no outcome yet, 1 fiscalized, -1 failed. For
        // three orders it starts as [0, 0, 0].
        final List<Integer> results = new ArrayList<Integer>(Collections.nCopies(nonCriticalOrders.size(), 0));

        // Needs exactly one countDown per order. With an empty list the count is zero, so await
        // returns at once and the success dialog is shown.
        final CountDownLatch latch = new CountDownLatch(nonCriticalOrders.size());

        IFinishingOperation onSuccess = new RunnableOperation((order) -> {
            // Finds the slot by equality, so when the list holds equal orders the first matching
            // slot is always the one set. An order not in the list is only counted down.
            int index = nonCriticalOrders.indexOf(order);
            if (index != -1) {
                results.set(index, 1);
            }
            latch.countDown();
        });

        IFinishingOperation exportOnSuccess = onSuccess;

        if (!Provisioning.keepsDataOnDevice()) {
            // Export runs after fiscalization and is handed onSuccess as its next step, so the
            // slot is marked only once that chain reaches it.
            exportOnSuccess = new ExportOrderOperation(activity, true, (order) -> {}, onSuccess);
        }

        IFinishingOperation onFiscallizationSuccess = exportOnSuccess;

        // The second argument is the failure path. It marks the slot -1 and counts down, so a
        // failed order still releases the waiting thread.
        IFinishingOperation op = new NewThread(this.activity, new FiscallizeOperation(activity, true,  onFiscallizationSuccess),
                (order, e) -> {
                    // Mark the order as failed in results
                    int index = nonCriticalOrders.indexOf(order);
                    if (index != -1) {
                        results.set(index, -1);
                    }
                    latch.countDown();
                });

        for (int i = 0; i < nonCriticalOrders.size(); i++) {
            OrderViewModel o = nonCriticalOrders.get(i);
            try {
                // A synchronous throw is counted down here and its slot is marked as failed.
                op.Execute(new HashMap<>(), o);
            } catch (Exception e) {
                // Marks the slot by loop position i, which needs no lookup.
                results.set(i, -1);
                try {
                    latch.countDown();
                } catch (Exception e2) {
                    int index = nonCriticalOrders.indexOf(o);
                    results.set(index, -1);
                }
            }
        }

        // The wait happens off the calling thread, so a caller such as a dialog button on the UI
        // thread is not blocked while the orders finish.
        new Thread(() -> {
        try {
            // Blocks this waiting thread until all orders have counted down. On interrupt it stops
            // waiting, keeps the interrupt flag and reports whatever results are in.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        // A single failure is enough to pick the failure dialog. Slots still at 0 after an
        // interrupt count as success.
        if (results.contains(-1)) {
            activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Pozor")
                        .setMessage("Fiskalizacija nekaterih računov ni uspela.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            dialog.dismiss();
                            // The listener is reached only when this object was built by a
                            // consumer that was itself given a listener.
                            if(fiscalizationEventConsumer != null && fiscalizationEventConsumer.fiscalizationListener != null) {
                                fiscalizationEventConsumer.fiscalizationListener.onFiscalizationFail();
                            }
                        })
                        .show();
            });
        } else {
            activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Pozor")
                        .setMessage("Preostali računi so bili uspešno fiskalizirani.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            dialog.dismiss();
                            if(fiscalizationEventConsumer != null && fiscalizationEventConsumer.fiscalizationListener != null) {
                                fiscalizationEventConsumer.fiscalizationListener.onFiscalizationSuccess();
                            }
                        })
                        .show();
            });
        }
        }).start();
    }
}
