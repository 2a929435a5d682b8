/*
 * Turns an order into its storno document inside a fiscalisation chain. Execute rejects an order
 * that is already stornoed or is itself a storno, then builds a deep copy through createStornoOvm.
 * The original is marked stornoed and stored, and the state's "model" is swapped for the copy
 * before the next element runs. The copy is upserted only after the next element returns, so the
 * changes made there are kept.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.StornoReference;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class WithStorno extends FFEBase implements IFiscallizeFlowElement {


    /**
     * Tax number of the issuer passed in, which is written onto every storno copy.
     */
    String operaterTaxnum;
    /**
     * Callback that numbers the copy; the caller's version also saves it and advances a counter.
     */
    Consumer<OrderViewModel> documentNumberFunc;
    public WithStorno(Activity activity, String izstavljalecTaxnum, Consumer<OrderViewModel> setNumberAction, IFiscallizeFlowElement next) {
        super(activity, next);
        this.operaterTaxnum = izstavljalecTaxnum;
        this.documentNumberFunc = setNumberAction;
    }

    @Override
    public void Execute(Map<String, Object> state) throws Exception {
        OrderViewModel mdl = (OrderViewModel)state.get("model");
        if (mdl.getIsStornoed())
            throw new IllegalArgumentException("Cannot storno an invoice that is already stornoed");
        if (mdl.getIsStornoInvoice())
            throw new IllegalArgumentException("Cannot storno a storno invoice");

        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
        OrderViewModel stornoOrderViewModel = createStornoOvm(mdl, documentNumberFunc);
        stornoOrderViewModel.setIsStornoInvoice(true);
        stornoOrderViewModel.setOriginalOfStorno_InvoiceNumber(mdl.getInvoiceNumber());
        // The original's stored signature is carried onto the storno.
        Bitmap signature = store.getSignature(mdl.getId());
        stornoOrderViewModel.setSignature(signature);
        // The original is marked and upserted before next runs, so it stays marked even if a later
        // element throws and the final upsert of the copy is skipped.
        mdl.setIsStornoed(true);
        store.upsertOrder(mdl);
        state.put("model", stornoOrderViewModel);
        state.put("refInvoice", mdl);
        // let next elements change the stornoed record in any way they desire
        next.Execute(state);
        // now save it
        store.upsertOrder(stornoOrderViewModel);
    }
    private OrderViewModel createStornoOvm(OrderViewModel mdl, Consumer<OrderViewModel> setNumberAction) throws Exception {
        OrderViewModel mdl_storno = mdl.deepCopy();
        // The id is cleared so the copy is not stored over the original's record.
        mdl_storno.setId(null);
        mdl_storno.setEllySlip("");
        mdl_storno.setDate(new Date());

        SFurs_TaxesPerSeller taxesPerSeller = new TotalPrice_ByTaxClass_OrderViewModel().Execute(mdl);
        // The total is the original's tax plus net amounts, negated as text; for example 4.40 +
        // 20.00 gives "-24.40".
        double totalWithTax = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxesPerSeller) + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxesPerSeller);
        mdl_storno.setTotal("-" + String.format("%.2f", totalWithTax));
        mdl_storno.setExported(false);

        // Each price column, found by the "Cena" header prefix, is negated by prefixing "-"; for
        // example "5.00" becomes "-5.00".
        for (Row r : mdl_storno.getOriginalOrderList()) {
            String oldPrice = OrderListHelper.GetValue_ByColumnNamePrefix(r, mdl_storno.getOriginalHeaderRow(), "Cena");
            String newPrice = "-" + oldPrice;
            OrderListHelper.SetValue_ByColumnNamePrefix(r, mdl_storno.getOriginalHeaderRow(), "Cena", newPrice);
        }
        mdl_storno.resetStevilkaKopije();
        // The callback runs before the issuer tax number and fiscal fields below are reset. A copy
        // the callback saves at this point still carries the original's values until the final
        // upsert in Execute.
        setNumberAction.accept(mdl_storno);
        mdl_storno.setIzstavljalecTaxnum(operaterTaxnum);
        mdl_storno.setZoi("");
        mdl_storno.setEor("");
        mdl_storno.setQrCode("");
        mdl_storno.setXmlFursRequest("");
        mdl_storno.setXmlFursResponse("");
        mdl_storno.setOriginalOfStorno_InvoiceNumber(mdl.getInvoiceNumber());
        mdl_storno.setStornoReference(StornoReference.of(mdl));
        return mdl_storno;
    }


}
