package si.valrinia.POS_local.obracun;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;

/**
 * The report over a chosen period: the sections of the Z report (sales, delivery notes, payment
 * methods, turnover per operator, discounts, number of invoices) for the documents of the period,
 * under a heading with the period instead of the invoice range.
 */
public class PeriodReportFormatter extends ZObracunFormatter {

    public PeriodReportFormatter(int row_width, boolean davcniZavezanec) {
        super(row_width, davcniZavezanec);
    }

    public ArrayList<String> Format(List<OrderViewModel> orders, String fromLabel, String toLabel) throws Exception {
        List<OrderViewModel> invoices = new ArrayList<>();
        List<OrderViewModel> dobavnice = new ArrayList<>();
        for (OrderViewModel order : orders) {
            if ("dobavnica".equals(order.getDocumentType()))
                dobavnice.add(order);
            else
                invoices.add(order);
        }

        ArrayList<String> result = new ArrayList<>();
        RowFormatter rf = new RowFormatter(row_width);
        result.add("PERIODIČNO POROČILO");
        result.add("Obdobje: " + fromLabel + " - " + toLabel);

        if (!invoices.isEmpty())
            documentSection("Prodaja končnim kupcem", invoices, result, rf);
        if (!dobavnice.isEmpty())
            documentSection("Dobavnice", dobavnice, result, rf);

        List<OrderViewModel> vsi = new ArrayList<>(invoices);
        vsi.addAll(dobavnice);
        result.add(RowFormatter.hr(chars));
        result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", money(totalOf(vsi))));

        naciniPlacila(invoices, dobavnice, result, rf);
        prometPoOsebju(vsi, result, rf);
        specifikacijaPopustov(vsi, result, rf);
        specifikacijaSteviloRacunov(invoices, result, rf);
        return result;
    }
}
