/*
 * Turns an order's table rows into per-line specifications and delegates grouping by tax class to
 * `TotalPrice_ByTaxClass`. Each row's cells are looked up by column name through the header row,
 * and decimal commas are converted to dots before parsing. The static helpers sum the resulting
 * breakdown: VAT amounts on one side, and taxable plus exempt bases on the other.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import java.util.ArrayList;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class TotalPrice_ByTaxClass_OrderViewModel {

    /**
     * Sums only the tax amounts of each VAT entry; the exempt base is not included.
     */
    public static double getTotalDdv(SFurs_TaxesPerSeller taxesPerSeller) {
        double sumDDV = 0;

        for (SFurs_VAT vat : taxesPerSeller.getVat_list()) {
            sumDDV += vat.getTaxAmount();
        }

        return sumDDV;
    }

    /**
     * Sums taxable bases plus the exempt base; added to getTotalDdv, this gives the gross total.
     */
    public static double getTotalNoDdv(SFurs_TaxesPerSeller taxesPerSeller) {
        double sumNoDDV = 0;
        for (SFurs_VAT vat : taxesPerSeller.getVat_list()) {
            sumNoDDV += vat.getTaxableAmount();
        }
        sumNoDDV += taxesPerSeller.getExempt_vat_taxable_amount();
        return sumNoDDV;
    }

    public SFurs_TaxesPerSeller Execute(OrderViewModel o) throws Exception {
        return Execute(o.getOriginalOrderList(), o.getOriginalHeaderRow());
    }

    /**
     * The header row supplies the column names that the lookup helpers match against each order
     * row.
     */
    public SFurs_TaxesPerSeller Execute(ArrayList<Row> orderRows, Row headerRow) throws Exception {
        ArrayList<Specifikacija> lst = this.prepareSpecs(orderRows, headerRow);
        return new TotalPrice_ByTaxClass().Execute(lst);
    }

    private ArrayList<Specifikacija> prepareSpecs(ArrayList<Row> orderRows, Row headerRow) {
        ArrayList<Specifikacija> list = new ArrayList<>();

        for (int i = 0; i < orderRows.size(); i++) {

            Row subject = orderRows.get(i);

            // Separator rows carry no price and are skipped entirely.
            if (OrderLines.isSeparator(subject)) {
                continue;
            }

            String price = OrderListHelper.GetValue_ByColumnName(subject, headerRow, "Cena z davkom");
            price = price.replace(",", ".");

            // The quantity column is matched by name prefix rather than by exact name.
            String quantity = OrderListHelper.GetValue_ByColumnNamePrefix(subject, headerRow, "Koli");
            quantity = quantity.replace(",", ".");
            // For example, price "2,50" and quantity "3" give 7.5. An empty or non-numeric cell
            // throws NumberFormatException.
            double undiscountedAmount = Double.parseDouble(price) * Double.parseDouble(quantity);

            String razvrstitev = OrderListHelper.GetValue_ByColumnName(subject, headerRow, "Razvrstitev");
            razvrstitev = razvrstitev.replace(",", ".");

            // An empty classification becomes -1. Any non-empty value must parse as an integer.
            if (razvrstitev.equals("")) {
                razvrstitev = "-1";
            }

            String tax = OrderListHelper.GetValue_ByColumnName(subject, headerRow, "Davek");
            tax = tax.replace(",", ".");

            String discount = OrderListHelper.GetValue_ByColumnName(subject, headerRow, "Popust");
            discount = discount.replace(",", ".");
            // The discount is a percentage: 10 gives a factor of 0.9, so 7.5 becomes 6.75.
            double discountFactor = 1.0 - Double.parseDouble(discount) / 100.0;

            // Each specification carries the discounted gross line amount, the classification and
            // the tax rate.
            list.add(new Specifikacija(undiscountedAmount * discountFactor, Integer.parseInt(razvrstitev), Double.parseDouble(tax)));
        }
        return list;
    }
}
