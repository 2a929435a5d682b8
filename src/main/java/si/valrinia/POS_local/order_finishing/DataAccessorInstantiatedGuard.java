package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.error_handling.Utility;

/**
 * Stops the chain with a message when the device is not connected to an account on the server.
 */
public class DataAccessorInstantiatedGuard extends FinishingOperationBase implements IFinishingOperation {

    public DataAccessorInstantiatedGuard(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        if (DataAccessorSingleton.getInstance() == null) {
            Utility.showWarningDialog(activity, "Naprava ni povezana z računom na strežniku.");
            return;
        }
        next.Execute(extras, order);
    }
}
