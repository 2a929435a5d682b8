/*
 * Finishing-chain step that prints an order slip (naročilo). It posts the formatting and printing
 * to the UI thread, then passes the same data and order straight on to the next operation, so
 * later steps do not wait for the print. Printing always takes the immediate background path, with
 * an empty success callback and no fail callback.
 */
package si.valrinia.POS_local.order_finishing.printing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.FinishingOperationBase;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_formatting_serialization.NarociloFormatter;

public class PrintNarociloOperation extends FinishingOperationBase implements IFinishingOperation {

    public PrintNarociloOperation(Activity activity, IFinishingOperation next)
    {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> data, final OrderViewModel ovm) throws Exception {

        // print on the UI thread; the chain continues without waiting for it
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                print(ovm);
            }
        });

        if (next != null) {
            next.Execute(data, ovm);
        }
    }

    private void print(OrderViewModel ovm){
        ArrayList<String> txt_narocilo;
        try {
            // A formatting error ends this print with an error dialog; the chain is not affected,
            // because Execute has already passed it on.
            txt_narocilo = new NarociloFormatter(32).Format(ovm);
        } catch (Exception ex) {
            Utility.showErrorDialog(activity, "Napaka pri tiskanju naročila.", ex);
            return;
        }

        PrintImmediatelyOrDelay_Switch Switch = new PrintImmediatelyOrDelay_Switch(true, activity, ()->{});
        Switch.Go(txt_narocilo);
    }
}
