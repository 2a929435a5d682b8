package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.data.sqlite.OrderStore;

/**
 * Drops the till's separation lines from the saved document, so that it is reported, printed
 * and exported without them, then continues the chain.
 */
public class RemoveSeparationSpecs extends FinishingOperationBase implements IFinishingOperation {

    public RemoveSeparationSpecs(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        if (order.getOriginalOrderList() != null
                && order.getOriginalOrderList().removeIf(OrderLines::isSeparator)) {
            OrderStore.Factory.getStore(activity.getApplicationContext()).updateOrder(order);
        }
        if (next != null)
            next.Execute(extras, order);
    }
}
