package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;

/**
 * Runs the inner reporting step (if any), then writes the order under "model" - with the ZOI, EOR,
 * QR code and FURS XML it got - to the local store. The order is written even when the report
 * fails, so the ZOI is kept for the retry.
 */
public class WithPersisting extends FFEBase implements IFiscallizeFlowElement {

    public WithPersisting(Activity activity, IFiscallizeFlowElement inner) {
        super(activity, inner);
    }

    @Override
    public void Execute(Map<String, Object> state) throws Exception {
        try {
            if (next != null)
                next.Execute(state);
        } finally {
            OrderViewModel model = (OrderViewModel) state.get("model");
            OrderStore.Factory.getStore(activity.getApplicationContext()).upsertOrder(model);
        }
    }
}
