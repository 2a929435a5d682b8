/*
 * Finishing step that issues a storno of a finished order, then always hands the original model to
 * the next finishing operation. isDobavnica chooses between two chains, and each is a WithStorno
 * followed by a WithPersisting. Each chain gets a callback that stamps the next persistent
 * document number on the storno copy, saves it, advances the counter and keeps the copy for
 * getStornoedModel. Only the racun path loads FURS data and, for non-test invoices, adds
 * RegularWithReference after persisting.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentDobavnicaNumber;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentInvoiceNumber;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class StornoThenFiscallizeOperation extends FinishingOperationBase implements IFinishingOperation {

    /**
     * Set once by the constructor; true takes the dobavnica numbering with no fiscal step, and
     * false takes the racun path.
     */
    boolean isDobavnica = false;

    public StornoThenFiscallizeOperation(Activity activity, boolean isDobavnica, IFinishingOperation nextFinishingElement) {
        super(activity, nextFinishingElement);
        this.isDobavnica = isDobavnica;
    }

    public void setNext(IFinishingOperation _next) {
        this.next = _next;
    }
    /**
     * Stays null until the numbering callback runs. That happens inside WithStorno before the
     * later chain elements, so it can be set even when a later element fails.
     */
    OrderViewModel stornoOrderViewModel;

    /**
     * @return The created stornoed OrderViewModel or null if not yet created or failed to get created.
     */
    public OrderViewModel getStornoedModel(){
        return stornoOrderViewModel;
    }


    @Override
    public void Execute(HashMap<String, String> settings, OrderViewModel mdl) throws Exception {
        // The null check sits outside the try, so this error reaches the caller, unlike failures
        // during the storno itself.
        if (mdl == null)
            throw new IllegalArgumentException("Order model cannot be null.");
        try {
            storno(mdl);
        }
        catch (Exception e){
            // if anything screwed up, just allow the next finishing element to get executed
        }
        // The next operation gets the original mdl, not the storno copy, and runs whether or not
        // the storno succeeded.
        if (next != null) next.Execute(settings, mdl);
    }

    private void storno(final OrderViewModel mdl) throws Exception {
        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
        IFiscallizeFlowElement element;
        if (isDobavnica)
            element = caseOfDobavnica(mdl, store);
        else
            element = caseOfRacun(mdl, store);
        // The state starts with only "model". WithStorno replaces it with the storno copy and adds
        // the original as "refInvoice" for the later elements.
        element.Execute(new HashMap<String, Object>() {{
            put("model", mdl);
        }});
    }
    private IFiscallizeFlowElement caseOfRacun(final OrderViewModel mdl, final OrderStore store) throws Exception {
        // Missing storno credentials throw here, before any record is changed; Execute catches
        // this, so no storno is made and the chain continues.
        FursFiscalData fursData = GPersistentFursData.Get("storno");
        if (fursData == null)
            throw new Exception("FURS credentials have not been set! Cannot allow the commencement of the program!");

        return new WithStorno(activity, mdl.getIzstavljalecTaxnum(), new Consumer<OrderViewModel>() {
            @Override
            public void accept(OrderViewModel stornoOrderViewModel) {
                // The current number is used and the order saved before the counter advances, so a
                // failing save leaves the counter where it was.
                stornoOrderViewModel.setInvoiceNumber(GPersistentInvoiceNumber.Get() + "");
                store.saveOrder(stornoOrderViewModel);
                GPersistentInvoiceNumber.Next();
                StornoThenFiscallizeOperation.this.stornoOrderViewModel = stornoOrderViewModel;
            }
        },
        new WithPersisting(activity,
                TestIssuing.isTestRacun(mdl)
                        ? e -> {/* do nothing */}
                        : new RegularWithReference(activity, fursData))
        );
    }
    private IFiscallizeFlowElement caseOfDobavnica(final OrderViewModel mdl, final OrderStore store){
        return new WithStorno(activity, mdl.getIzstavljalecTaxnum(), new Consumer<OrderViewModel>() {
            @Override
            public void accept(OrderViewModel stornoOrderViewModel) {
                // Same sequence as the racun callback, but with the separate dobavnica counter.
                stornoOrderViewModel.setInvoiceNumber(GPersistentDobavnicaNumber.Get() + "");
                store.saveOrder(stornoOrderViewModel);
                GPersistentDobavnicaNumber.Next();
                StornoThenFiscallizeOperation.this.stornoOrderViewModel = stornoOrderViewModel;
            }
        }, new WithPersisting(activity, null)); // dobavnica does not need to be fiscallized or signed
    }
}
