package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * The buyer chosen for a table: name, code, position in the buyer list and the buyer's row.
 * Stored as JSON under "name", "sifra", "index" and "row".
 */
public class Partner {
    private String name;
    private String sifra;
    private int index;
    private Row row;

    public Partner(String name, String sifra, int index, Row row) {
        this.name = name;
        this.sifra = sifra;
        this.index = index;
        this.row = row;
    }

    public String getName() {
        return name;
    }

    public String getSifra() {
        return sifra;
    }

    public Row getRow() {
        return row;
    }

    public Partner deepCopy() {
        return new Partner(name, sifra, index, row == null || row.columns == null ? row : row.deepCopy());
    }
}
