/*
 * The first step of a finishing chain shows a dropdown of the enabled payment methods. When the
 * user confirms, it stores the choice in data under "paymentMethod" and continues to next with a
 * null order. Execute only opens the dialog, so the rest of the chain runs later from onClick.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.MySimplePositiveDropdownDialog;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

public class PromptForPaymentMethod extends FinishingOperationBase implements IFinishingOperation, MySimplePositiveDropdownDialog.OnPositiveButtonClickListener{

    /**
     * Kept from Execute so that onClick can add the choice and pass the same map on.
     */
    HashMap<String,String> data;
    public PromptForPaymentMethod(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        if(data == null) throw new IllegalArgumentException("the data argument cannot be null");
        if(ovm!=null) throw new IllegalArgumentException("Order must be null. It is assumed that it will be created down the IFinishingOperation chain.");

        this.data=data;

        openKomentarDialog(activity);
    }

    @Override
    public void onClick(String comment) {

        // The parameter called comment holds the selected payment method name.
        data.put("paymentMethod", comment);
        try{
            next.Execute(data, null);
        }catch(Exception ex){
            Utility.showErrorDialog(activity, "Med izstavljanjem računa je prišlo do napake.", ex);
        }
    }

    private void openKomentarDialog(Activity activity){
        String[] paymentMethods = PaymentMethods.enabledNames().toArray(new String[0]);
        MySimplePositiveDropdownDialog d = new MySimplePositiveDropdownDialog(activity, "Izberite način plačila:", paymentMethods, this);
        d.show();
    }
}
