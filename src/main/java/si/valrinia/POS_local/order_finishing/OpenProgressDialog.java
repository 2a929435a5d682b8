package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Chain step that opens the progress dialog, then passes the same extras and order to next.
 * CloseProgressDialog closes it.
 */
public class OpenProgressDialog extends FinishingOperationBase implements IFinishingOperation {

    public OpenProgressDialog(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Prosimo počakajte...", "Obdelujem dokument");
        if (next != null)
            next.Execute(extras, order);
    }
}
