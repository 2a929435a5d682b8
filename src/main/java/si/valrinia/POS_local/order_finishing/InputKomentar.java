/*
 * Opens a text dialog for a comment and continues the chain only from the dialog's confirm
 * callback, so Execute returns before the later steps run. Those steps get the comment under
 * "comment" and a null order.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.text.InputType;

import java.util.HashMap;

import si.valrinia.POS_local.common.MySimplePositiveDialog;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.error_handling.Utility;

/**
 * Asks for the list's comment, stores it under "comment" (read by SaveOrderFromCursorOperation)
 * and runs the rest of the chain from the dialog.
 */
public class InputKomentar extends FinishingOperationBase implements IFinishingOperation {

    public InputKomentar(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        // This step comes before the order is saved, so a non-null order means the chain was built
        // in the wrong order.
        if (order != null) throw new IllegalArgumentException("Order must be null. It is created down the chain.");
        new MySimplePositiveDialog(activity, "Komentar", InputType.TYPE_CLASS_TEXT, comment -> {
            extras.put("comment", comment);
            try {
                // Errors of the rest of the chain are caught here and shown, because they cannot
                // leave the dialog's callback.
                next.Execute(extras, null);
            } catch (Exception ex) {
                Utility.showErrorDialog(activity, "Prišlo je do napake pri shranjevanju", ex);
            }
        }).show();
    }
}
