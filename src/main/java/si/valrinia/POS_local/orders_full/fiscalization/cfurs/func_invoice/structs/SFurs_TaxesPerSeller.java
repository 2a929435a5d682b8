package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.util.ArrayList;
import java.util.List;

/** VAT breakdown of an invoice; empty for a seller that is not a VAT payer. */
public class SFurs_TaxesPerSeller {
    private final List<SFurs_VAT> vat_list;
    private final double exempt_vat_taxable_amount;

    public SFurs_TaxesPerSeller() {
        this(new ArrayList<>(), 0d);
    }

    public SFurs_TaxesPerSeller(List<SFurs_VAT> vat_list, double exempt_vat_taxable_amount) {
        this.vat_list = vat_list;
        this.exempt_vat_taxable_amount = exempt_vat_taxable_amount;
    }

    public List<SFurs_VAT> getVat_list() {
        return vat_list;
    }

    public double getExempt_vat_taxable_amount() {
        return exempt_vat_taxable_amount;
    }
}
