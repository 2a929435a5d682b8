/*
 * Produces the table heading and the totals block around the item lines in the advanced layout.
 * Header adds a rule, the column labels and a closing rule, with a St.DDV column when zavezanec is
 * set. Footer gets tax and net totals from TotalPrice_ByTaxClass_OrderViewModel. For a zavezanec
 * it prints a per-rate table with net and tax sums. In both cases it ends with the ZA PLAČILO EUR
 * line.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;

class NapredniWrapperFormatter implements IWrapperFormatter {
    boolean zavezanec;
    RowFormatter rf;

    public NapredniWrapperFormatter(RowFormatter rf, boolean zavezanec) {
        this.zavezanec = zavezanec;
        this.rf = rf;
    }

    @Override
    public List<String> Header(List<String> lines) {
        // The same full-width rule opens and closes the heading.
        String sep = RowFormatter.hr(this.rf.row_length);
        lines.add(sep);
        lines.add(this.rf.Fit2StringsToNCharsSpaceAround("Naziv", "Količina"));
        if(!zavezanec){
            lines.add(this.rf.Fit2StringsToNCharsSpaceAround("Cena", "Znesek"));

        }else{
            // The labels match the price line of NapredniPostavkaFormatter: three columns for a
            // zavezanec, two otherwise.
            lines.add(this.rf.Fit3StringsToNCharsSpaceAround("St.DDV", "Cena", "Znesek"));
        }
        lines.add(sep);
        return lines;
    }

    @Override
    public List<String> Footer(List<String> lines, OrderViewModel order, double total) throws Exception {
        TotalPrice_ByTaxClass_OrderViewModel calcPricesService = new TotalPrice_ByTaxClass_OrderViewModel();
        SFurs_TaxesPerSeller taxPerSeller = calcPricesService.Execute(order);
        // The totals come from the per-rate tax result, so the amount printed below is net plus
        // tax across all rates.
        double totalDDV = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxPerSeller);
        double totalNoDDV = TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxPerSeller);

        // The rate table is built even when zavezanec is false, but it is only added for a
        // zavezanec.
        ArrayList<String> vsotaDDVTabela = extractByDDV(taxPerSeller);

        lines.add(RowFormatter.hr(this.rf.row_length));

        if (zavezanec) {
            lines.add(this.rf.Fit4StringsToNCharsSpaceAround("Davek", "St.DDV", "Osnova", "Zn.DDV"));

            lines.addAll(vsotaDDVTabela);
            lines.add(rf.Fit2StringsToNCharsSpaceAround("Neto brez DDV:", String.format(RowFormatter.PRINT_LOCALE, "%.2f", totalNoDDV)));
            lines.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ DAVEK EUR:", String.format(RowFormatter.PRINT_LOCALE, "%.2f", totalDDV)));

            lines.add(RowFormatter.hr(this.rf.row_length));
        }
        // Example: net 10.00 and tax 2.20 give ZA PLAČILO EUR: 12.20.
        double vsotaVsega = totalDDV + totalNoDDV;

        final String finalprint;
        finalprint = "ZA PLAČILO EUR: " + String.format(RowFormatter.PRINT_LOCALE, "%.2f", vsotaVsega);

        // printed in enlarged font
        lines.add("{!{!{" + finalprint + "}!}!}");

        return lines;
    }

    private ArrayList<String> extractByDDV(SFurs_TaxesPerSeller taxPerSeller) {
        ArrayList<String> tabela = new ArrayList<String>();

        // Adds one row per VAT entry with its rate, taxable base and tax amount, each to two
        // decimals, for example 22.00, 10.00 and 2.20.
        for (SFurs_VAT ddv_item : taxPerSeller.getVat_list()) {
            tabela.add(this.rf.Fit4StringsToNCharsSpaceAround("DDV",
                    String.format(RowFormatter.PRINT_LOCALE, "%.2f", ddv_item.getTaxRate()),
                    String.format(RowFormatter.PRINT_LOCALE, "%.2f", ddv_item.getTaxableAmount()),
                    String.format(RowFormatter.PRINT_LOCALE, "%.2f", ddv_item.getTaxAmount())));
        }
        double exemptTaxableAmount = taxPerSeller.getExempt_vat_taxable_amount();
        // The exempt base gets its own row at rate 0.00 with zero tax, but only when its absolute
        // value is at least 0.005; for example, 0.004 is dropped.
        if (Math.abs(exemptTaxableAmount) >= 0.005) {
            tabela.add(this.rf.Fit4StringsToNCharsSpaceAround("DDV",
                    String.format(RowFormatter.PRINT_LOCALE, "%.2f", 0.0),
                    String.format(RowFormatter.PRINT_LOCALE, "%.2f", exemptTaxableAmount),
                    String.format(RowFormatter.PRINT_LOCALE, "%.2f", 0.0)));
        }

        return tabela;
    }

}
