/*
 * Reports the order found under "model" in the state map to FURS as a regular invoice, using the
 * taxnum, premise and device IDs of the given fiscal data. The subclass reuses invoice() and only
 * changes the call made on it.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.Map;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.InvoiceFoReal;

/**
 * Reports the order under "model" to FURS as a regular invoice.
 */
public class Regular implements IFiscallizeFlowElement {

    protected final Activity activity;
    protected final FursFiscalData fursData;

    public Regular(Activity activity, FursFiscalData fursData) {
        this.activity = activity;
        this.fursData = fursData;
    }

    /**
     * Builds a new invoice client per call with the production flag and the fiscal IDs; the ZOI
     * callback does nothing.
     */
    protected InvoiceFoReal invoice() {
        return new InvoiceFoReal(GGlobals.IS_PRODUCTION, fursData.getTaxnum(),
                fursData.getBusinessPremiseId(), fursData.getElectronicDeviceId(), zoi -> { });
    }

    @Override
    public void Execute(Map<String, Object> state) throws Exception {
        // The state must hold an order under "model"; a different type there fails the cast.
        invoice().regular(activity, (OrderViewModel) state.get("model"));
    }
}
