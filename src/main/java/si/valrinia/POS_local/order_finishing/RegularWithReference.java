package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/**
 * Reports the storno under "model" to FURS with a reference to the invoice under "refInvoice".
 */
public class RegularWithReference extends Regular {

    public RegularWithReference(Activity activity, FursFiscalData fursData) {
        super(activity, fursData);
    }

    @Override
    public void Execute(Map<String, Object> state) throws Exception {
        invoice().doWithReference(activity, (OrderViewModel) state.get("model"), (OrderViewModel) state.get("refInvoice"));
    }
}
