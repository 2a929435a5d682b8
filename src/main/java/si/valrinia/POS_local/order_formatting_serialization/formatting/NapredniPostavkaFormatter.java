/*
 * Formats one order item for the advanced layout, using the RowFormatter set through
 * SetRowFormatter. A SEPARATION item becomes a short rule. Any other item prints its name and
 * quantity, then a price line whose columns depend on zavezanec. Optional akcija, discount and
 * komentar lines follow.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class NapredniPostavkaFormatter implements IPostavkaFormatter {
    RowFormatter rf;
    Postavka postavka;
    boolean zavezanec;

    public NapredniPostavkaFormatter(Row postavka, Row header, boolean zavezanec) {
        this.postavka = new Postavka(postavka, header);
        this.zavezanec = zavezanec;
    }

    @Override
    public IPostavkaFormatter SetRowFormatter(RowFormatter rf_new) {
        rf = rf_new;
        return this;
    }

    @Override
    public Postavka GetPostavka() {
        return postavka;
    }

    @Override
    public List<String> Format() {
        List<String> postavkaPrint = new ArrayList<>();
        // A first-column value of SEPARATION marks a divider row: a rule half the row length,
        // fitted to the full width.
        if (postavka.postavka.columns.get(0).getValue().equals("SEPARATION")) {
            postavkaPrint.add(rf.FitStringToNChars(RowFormatter.hr(rf.row_length / 2)));
            return postavkaPrint;
        } else {
            //prva vrsta: naziv, količina (z minusom pri negativni ceni)
            String line = postavka.naziv;
            // A negative cenaZDDV puts a minus in front of the quantity text from kolicinaZEnoto.
            String cena = (postavka.cenaZDDV < 0 ? "-" : "") + postavka.kolicinaZEnoto();
            postavkaPrint.add(rf.Fit2StringsToNCharsSpaceAround(line, cena));
            //druga vrsta: (ddv%), cena z DDV, znesek
            if(zavezanec) {
                String l1 = postavka.davek + "%";
                // The line is indented two spaces, so it is fitted to row_length minus 2 to keep
                // the total width. Example: cenaZDDV 2.50 and kol 3 print 2.50 and 7.50.
                RowFormatter rf_10 = new RowFormatter(this.rf.row_length-2);
                postavkaPrint.add("  " + rf_10.Fit3StringsToNCharsSpaceAround(
                        l1,
                        String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV),
                        String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV * postavka.kol)));
            }else{
                RowFormatter rf_10 = new RowFormatter(this.rf.row_length);
                postavkaPrint.add(rf_10.Fit2StringsToNCharsSpaceAround(
                        String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV),
                        String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV * postavka.kol)));
            }

            if (!postavka.akcija.isEmpty()) {
                postavkaPrint.add(rf.FitStringToNChars(postavka.akcijaLine()));
            }
            // The discount line shows the discounted line total. Example: cenaZDDV 10, kol 2 and
            // pop 15 print 17.00 beside Popust -15%.
            if (!postavka.popust.equals("0")) {
                String popustlbl = "Popust -" + postavka.popust + "%";
                // A four-space indent needs a width of row_length minus 4.
                RowFormatter rf_4 = new RowFormatter(this.rf.row_length-4);
                postavkaPrint.add("    " + rf_4.Fit2StringsToNCharsSpaceAround(
                        popustlbl,
                        String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV * postavka.kol  * ((100.0 - postavka.pop * 1.0) / 100.0))));
            }
            // komentar is wrapped in parentheses but not fitted to the row width; null and empty
            // values add nothing.
            if(postavka.komentar!=null) if (!postavka.komentar.equals("")) {
                postavkaPrint.add("(" + postavka.komentar+")");
            }
        }
        return postavkaPrint;
    }
}
