/*
 * Formats one order item for the basic layout once SetRowFormatter has supplied the width. A
 * SEPARATION item becomes a half-length rule. Any other item prints its name with the quantity,
 * then the barcode with the price in EUR. Optional komentar, akcija and discount lines follow.
 * spacedFromPrevious returns true for these items.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class OsnovniPostavkaFormatter implements IPostavkaFormatter {
    RowFormatter rf;
    private final boolean withBarkoda;
    Postavka postavka;

    public OsnovniPostavkaFormatter(Row postavka, Row header) {
        // The barcode is shown by default.
        this(postavka,header,true);
    }

    public OsnovniPostavkaFormatter(Row postavka, Row header, boolean barkodaNaPostavki) {
        this.withBarkoda = barkodaNaPostavki;
        this.postavka = new Postavka(postavka, header);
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
        if (postavka.postavka.columns.get(0).getValue().equals("SEPARATION")) {
            postavkaPrint.add(rf.FitStringToNChars(RowFormatter.hr(rf.row_length / 2)));
            return postavkaPrint;
        }

        // When withBarkoda is false, the left column is empty. A null barcode also becomes an
        // empty string, and surrounding spaces are trimmed.
        String barkoda = withBarkoda ? postavka.barkoda : "";
        if(barkoda != null)
            barkoda = barkoda.trim();
        else
            barkoda = "";
        postavkaPrint.add(rf.Fit2StringsToNCharsSpaceAround(postavka.naziv, postavka.kolicinaZEnoto()));
        postavkaPrint.add(rf.Fit2StringsToNCharsSpaceAround(barkoda, FormatCurrency(postavka.cenaZDavkom)));

        // if we have komentar add it in its line
        if (postavka.komentar.length() > 0)
            postavkaPrint.add(rf.FitStringToNChars("(" + postavka.komentar + ")"));

        if(!postavka.akcija.isEmpty())
            postavkaPrint.add(rf.FitStringToNChars(postavka.akcijaLine()));

        // The discount line is indented four spaces and fitted to row_length minus 4. Example:
        // cenaZDDV 5, kol 4 and pop 10 print 18.00.
        if(postavka.pop!=0){
            String popustlbl = "Popust -" + postavka.popust + "%";
            RowFormatter rf_4 = new RowFormatter(this.rf.row_length-4);
            postavkaPrint.add("    " + rf_4.Fit2StringsToNCharsSpaceAround(
                    popustlbl,
                    String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV * postavka.kol  * ((100.0 - postavka.pop) / 100.0))));
        }

        return postavkaPrint;
    }

    private static String FormatCurrency(String cenaZDavkom) {
        // A decimal comma is replaced before parsing, so 3,5 reads as 3.5 and prints with two
        // decimals and EUR. Text that is not numeric throws NumberFormatException.
        double tmp = Double.parseDouble(cenaZDavkom.replace(',','.'));
        return String.format(RowFormatter.PRINT_LOCALE, "%.2f EUR", tmp);
    }

    @Override
    public boolean spacedFromPrevious() {
        return true;
    }
}
