/*
 * Creates an order from the table cursor, saves it with the next invoice or delivery-note number,
 * and passes it down the chain. Execute builds and saves the order through saveOrder, then calls
 * MizaClosing.billed. It posts the callbacks and a toast to the UI thread and then runs next with
 * the saved model. The cursor and izstavljalec are used without null checks, so their setters must
 * be called before Execute. Exceptions after the argument checks are caught and shown as a toast,
 * so they do not reach the caller.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentDobavnicaNumber;
import si.valrinia.POS_local.data.persistent.GPersistentInvoiceNumber;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.valrinia_sync.MizaClosing;

public class SaveOrderFromCursorOperation extends FinishingOperationBase implements IFinishingOperation {

    ITableCursor cursor;
    ValriniaOperater izstavljalec;
    String onSuccessMsg;
    Runnable onSuccessCallback;
    Consumer<OrderViewModel> onSavedOrder;

    /**
     * Optional. When set, its premise id, device id and tax number are copied onto the order.
     */
    FursFiscalData ffd=null;

    public SaveOrderFromCursorOperation(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    public void setIzstavljalec(ValriniaOperater izstavljalec){
        this.izstavljalec=izstavljalec;
    }

    public void setOnSuccessMsg(String msg){
        this.onSuccessMsg=msg;
    }

    public void setOnSaveSuccessfulCallback(Runnable run){ this.onSuccessCallback=run; }
    public void setOnSavedOrder(Consumer<OrderViewModel> onSaved)  { this.onSavedOrder=onSaved; }



    public void setCursor(ITableCursor cursor){
        this.cursor=cursor;
    }


    public void SetFursFiscalData(FursFiscalData ffd){
        this.ffd=ffd;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception { //throws on invalid arguments
        // These checks sit outside the try block, so they are the only errors thrown to the
        // caller.
        if(data == null) throw new IllegalArgumentException("the data argument must not be null");
        if(ovm!=null) throw new IllegalArgumentException("This class requires ovm to be null, because it creates an OrderViewModel\n" +
                " and then passes it down the chain of IFinishingOperation instances!");

        try {
            OrderViewModel newOvm = saveOrder(data);
            // This runs after the order is saved. If it throws, the order stays saved, but the
            // callbacks, toast and next are skipped and an error toast is shown.
            MizaClosing.billed(cursor, newOvm);
            activity.runOnUiThread(new Runnable() {
                @Override

                public void run() {
                    if(onSuccessCallback != null) {
                        onSuccessCallback.run();
                    }

                    if(onSavedOrder != null) {
                        onSavedOrder.accept(newOvm);
                    }

                    Toast.makeText(activity, onSuccessMsg, Toast.LENGTH_SHORT).show();
                }
            });

            // next runs on the calling thread and may start before the posted UI runnable has run.
            if(next!=null) {
                next.Execute(data, newOvm);
            }
        } catch (Exception ex) {
            ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, "Shranjevanje seznama neuspešno!"+ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    private OrderViewModel saveOrder(HashMap<String,String> data) throws Exception {

        OrderStore orderStore = OrderStore.Factory.getStore(activity.getApplicationContext());

        // Missing keys default to empty strings.
        String comment = data.containsKey("comment") ? data.get("comment") : "";
        String paymentMethod  = data.containsKey("paymentMethod") ? data.get("paymentMethod") : "";

        OrderViewModelCreator creator = new OrderViewModelCreator(cursor, izstavljalec);
        OrderViewModel ovm = creator.setAllValues(comment, paymentMethod);
        // A delivery note ("Dobavnica") fails when there is no buyer code and either the intro
        // text or its tax number is blank. Either a buyer code, or both intro text and a tax
        // number, lets it pass.
        if(ovm.getPaymentMethod().equals("Dobavnica") && (ovm.getBuyer() == null || ovm.getBuyer().equals("")) && (ovm.getUvodniTekst() == null || ovm.getUvodniTekst().equals("") || ovm.getTxtDavcnaSt() == null || ovm.getTxtDavcnaSt().equals(""))) {
            throw new Exception("Na dobavnici je kupec obvezen podatek!");
        }

        if(ffd!=null) {
            ovm.setBusinessPremiseId(ffd.getBusinessPremiseId());
            ovm.setElectronicDeviceId(ffd.getElectronicDeviceId());
            ovm.setCompanyTaxNumber(ffd.getTaxnum());
        }

        // Only the exact name "Dobavnica" selects delivery-note numbering and that document type.
        // Every other method is saved as an invoice.
        boolean dobavnica = (ovm.getPaymentMethod().equals("Dobavnica"));

        ovm.setDocumentType(dobavnica ? "dobavnica" : "racun");

        if(!dobavnica){
            // The counter advances only after saveOrder returns. If saving throws, the same number
            // is used on the next attempt.
            ovm.setInvoiceNumber(GPersistentInvoiceNumber.Get()+"");
            orderStore.saveOrder(ovm);
            GPersistentInvoiceNumber.Next();
        } else {
            ovm.setInvoiceNumber(GPersistentDobavnicaNumber.Get()+"");
            orderStore.saveOrder(ovm);
            GPersistentDobavnicaNumber.Next();
        }

        // The slip is stored after the order is saved, using the saved model's id.
        if(data.containsKey("ellyslip")) {
            String ellySlip = data.get("ellyslip");
            ovm.setEllySlip(ellySlip);
            orderStore.saveEllySlip(ovm.getId(), ellySlip);
        }

        return ovm;
    }
}
