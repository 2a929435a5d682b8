/*
 * Hands the wrapped step to a new thread, so Execute returns at once to the caller. Exceptions
 * from the step are given to onError on that worker thread together with the order; with no
 * onError they go nowhere.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;
import java.util.function.BiConsumer;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Runs the wrapped step on a new thread. Its errors go to onError together with the order.
 */
public class NewThread implements IFinishingOperation {

    private final Activity activity;
    private final IFinishingOperation operation;
    private final BiConsumer<OrderViewModel, Exception> onError;

    public NewThread(Activity activity, IFinishingOperation operation, BiConsumer<OrderViewModel, Exception> onError) {
        this.activity = activity;
        this.operation = operation;
        this.onError = onError;
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) {
        new Thread(() -> {
            try {
                operation.Execute(extras, order);
            } catch (Exception e) {
                // Called on the worker thread, so a handler that touches views must switch to the
                // UI thread itself.
                if (onError != null)
                    onError.accept(order, e);
            }
        }).start();
    }
}
