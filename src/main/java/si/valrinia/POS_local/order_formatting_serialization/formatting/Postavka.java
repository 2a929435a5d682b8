/*
 * Reads one order line through its header row into the strings used for printing and the numeric
 * price and quantity. Columns are found by exact name, prefix or suffix. Decimal commas become
 * dots before parsing, so "1,50" parses as 1.5. All parsing happens in the constructor, so a
 * malformed price, quantity or discount throws there.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.Quantity;

public class Postavka {
    Row postavka;
    Row header;
    public String sifra;
    public String cenaZDavkom;
    public String kolicina;
    public String popust;
    public String davek;
    public String enotaMere; // "EM" column value; empty when absent
    public String akcija; // promotion name; empty for normal lines
    public double cenaZDDV;
    public double kol;

    public String kolicinaZEnoto() { // quantity with unit, e.g. "2 kg"
        return (enotaMere == null || enotaMere.isEmpty()) ? Quantity.shown(kolicina) + "X" : Quantity.shown(kolicina) + " " + enotaMere;
    }

    int pop;
    String naziv;
    String komentar;
    String barkoda;

    public Postavka(Row postavka, Row header) {
        this.postavka = postavka;
        this.header = header;

        sifra = OrderListHelper.GetValue_ByColumnNamePostfix(postavka, header, "ifra artikla");
        barkoda = OrderListHelper.GetValue_ByColumnName(postavka, header, "Barkoda");
        naziv = OrderListHelper.GetValue_ByColumnName(postavka, header, "Naziv");
        cenaZDavkom = OrderListHelper.GetValue_ByColumnName(postavka, header, "Cena z davkom");
        // Both forms are kept: the text for display and the double for arithmetic.
        cenaZDDV = Double.parseDouble(cenaZDavkom.replace(',','.'));
        kolicina = OrderListHelper.GetValue_ByColumnNamePrefix(postavka, header, "Koli");
        kol = Double.parseDouble(kolicina.replace(',','.'));
        komentar = OrderListHelper.GetValue_ByColumnName(postavka, header, "Komentar");
        popust = OrderListHelper.GetValue_ByColumnName(postavka, header, "Popust");
        // Popust must be a plain integer string; a decimal or empty value makes parseInt throw
        // NumberFormatException.
        pop = Integer.parseInt(popust);
        davek = OrderListHelper.GetValue_ByColumnName(postavka, header, "Davek");
        enotaMere = unitOf(postavka, header);
        akcija = LinePricing.promotionName(postavka.pricing);
    }

    /**
     * Returns an indented suffix only for promotion lines; an empty akcija yields an empty string.
     */
    String akcijaLine() { return akcija.isEmpty() ? "" : "  Akcija: " + akcija; }

    // "EM" column value; empty when the column is absent, so kolicinaZEnoto
    // falls back to the plain "<qty>X" suffix.
    private static String unitOf(Row postavka, Row header) {
        int idx = OrderListHelper.parseColumnIndex(header, "EM");
        // The bounds and null checks make a short row or a null cell yield an empty unit instead
        // of throwing.
        if (idx >= 0 && postavka.columns != null && idx < postavka.columns.size()) {
            String value = postavka.columns.get(idx).getValue();
            return value == null ? "" : value.trim();
        }
        return "";
    }
}
