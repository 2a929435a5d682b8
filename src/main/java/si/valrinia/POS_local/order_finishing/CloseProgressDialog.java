/*
 * Closes the progress dialog by posting the close to the UI thread through
 * ApplicationStatusDisplayer, then hands the same extras and order to the next step when one is
 * set.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;

public class CloseProgressDialog extends FinishingOperationBase implements IFinishingOperation {

    public CloseProgressDialog(Activity aOrdersTab, IFinishingOperation next) {
        super(aOrdersTab, next);
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
        if(next != null)
            next.Execute(extras, order);
    }
}
