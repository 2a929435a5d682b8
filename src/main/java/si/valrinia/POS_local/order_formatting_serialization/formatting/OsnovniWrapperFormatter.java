/*
 * Wraps the basic item list. Header puts the Naziv/Količina and Barkoda/Cena labels between two
 * full-width rules; these match the two main lines OsnovniPostavkaFormatter prints per item.
 * Footer sums the tax and net totals from the order's per-rate result. It prints one SKUPAJ line
 * between rules, followed by a blank line.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;

class OsnovniWrapperFormatter implements IWrapperFormatter {
    RowFormatter rf;

    public OsnovniWrapperFormatter(RowFormatter rf) {
        this.rf = rf;
    }

    @Override
    public List<String> Header(List<String> lines) {
        String sep = RowFormatter.hr(this.rf.row_length);
        lines.add(sep);
        lines.add(this.rf.Fit2StringsToNCharsSpaceAround("Naziv", "Količina"));
        lines.add(this.rf.Fit2StringsToNCharsSpaceAround("Barkoda", "Cena"));
        lines.add(sep);
        return lines;
    }

    @Override
    public List<String> Footer(List<String> lines, OrderViewModel order, double total) throws Exception {
        TotalPrice_ByTaxClass_OrderViewModel calcPricesService = new TotalPrice_ByTaxClass_OrderViewModel();
        SFurs_TaxesPerSeller taxPerSeller = calcPricesService.Execute(order);
        double vsotaVsega = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxPerSeller) + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxPerSeller);
        lines.add(RowFormatter.hr(this.rf.row_length));
        // %5.2f pads the amount to five characters. Example: tax 1.10 and net 5.00 give "SKUPAJ:
        // 6.10 EUR" with one padding space.
        lines.add("SKUPAJ: " + String.format(RowFormatter.PRINT_LOCALE, "%5.2f", vsotaVsega) + " EUR");
        lines.add(RowFormatter.hr(this.rf.row_length));
        lines.add("");
        return lines;
    }
}
