/*
 * Builds and reads order lines as sifrantArtiklov Row objects laid out in ten cells addressed by
 * the index constants. Every cell has a white background, black text and left/middle alignment.
 * headerRow reuses the global header when it is wide enough and otherwise builds one from
 * captions. emptyRow, separatorRow, set and get create and access cells, and a separator is marked
 * by SEPARATION in the code cell. addUnitColumn inserts the unit cell at index UNIT into a header
 * that lacks it and into the given rows.
 */
package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Order lines as rows of the article ledger (sifrantArtiklov): captions, the cell types they are
 * created with, the column indexes and the separator rows.
 */
public final class OrderLines {

    public static final int CODE = 0;
    public static final int NAME = 1;
    public static final int PRICE = 2; //cena z davkom
    public static final int BARCODE = 3;
    public static final int TAX_RATE = 4; //davek
    public static final int CLASSIFICATION = 5; //razvrstitev
    public static final int UNIT = 6; //EM
    public static final int QUANTITY = 7;
    public static final int COMMENT = 8;
    public static final int DISCOUNT = 9;

    /**
     * Cells per row; emptyRow builds this many, and headerRow reuses the global header only when
     * it has at least this many.
     */
    public static final int COLUMNS = 10;

    public static final String SEPARATION = "SEPARATION";
    public static final String UNIT_CAPTION = "EM";

    /**
     * The letters Š and č used in captions().
     */
    private static final String S_CARON = String.valueOf('\u0160');
    private static final String C_CARON = String.valueOf('\u010D');

    private OrderLines() {
    }

    /**
     * The array order follows the index constants, so captions()[UNIT] is "EM" and
     * captions()[QUANTITY] is the quantity caption.
     */
    public static String[] captions() {
        return new String[]{
                S_CARON + "ifra artikla", "Naziv", "Cena z davkom", "Barkoda", "Davek", "Razvrstitev", UNIT_CAPTION,
                "Koli" + C_CARON + "ina", "Komentar", "Popust"
        };
    }

    public static Row headerRow() {
        // The global header is returned as the same object, so a caller that changes it changes
        // the global.
        if (GGlobals.sifrantArtiklovHeaderRow != null && GGlobals.sifrantArtiklovHeaderRow.columns != null
                && GGlobals.sifrantArtiklovHeaderRow.columns.size() >= COLUMNS) {
            return GGlobals.sifrantArtiklovHeaderRow;
        }
        Row row = new Row();
        row.columns = new ArrayList<>();
        for (String caption : captions()) {
            row.columns.add(cell("Header", caption));
        }
        return row;
    }

    public static Row emptyRow() {
        Row row = new Row();
        row.columns = new ArrayList<>();
        for (int i = 0; i < COLUMNS; i++) {
            row.columns.add(cell("Normal", ""));
        }
        return row;
    }

    public static Row separatorRow() {
        Row row = emptyRow();
        // The marker goes only in the CODE cell; the other nine cells stay empty.
        row.columns.get(CODE).setValue(SEPARATION);
        return row;
    }

    public static void set(Row row, int column, String value) {
        // Null is stored as an empty string; the column must exist in the row, or List.get throws.
        row.columns.get(column).setValue(value != null ? value : "");
    }

    public static String get(Row row, int column) {
        // A null row, null cells or an index past the end all read as an empty string.
        if (row == null || row.columns == null || column >= row.columns.size()) {
            return "";
        }
        String value = row.columns.get(column).getValue();
        return value != null ? value : "";
    }

    public static boolean isSeparator(Row row) {
        // Goes through get, so a null or short row is never a separator.
        return SEPARATION.equals(get(row, CODE));
    }

    /**
     * Adds the "EM" column to the header and to all rows, once.
     *
     * @return true if the column was added
     */
    public static boolean addUnitColumn(Row header, List<Row> rows) {
        // A header cell holding "EM" counts as already present, so a second call adds nothing.
        if (header == null || header.columns == null || hasUnit(header)) {
            return false;
        }
        // The header needs at least UNIT (6) cells for an insert at index 6; rows shorter than
        // that are skipped below.
        if (header.columns.size() < UNIT) {
            return false;
        }
        // Cells at index 6 and beyond move one place right, so a nine-cell row becomes ten cells
        // with QUANTITY at 7 and DISCOUNT at 9.
        header.columns.add(UNIT, cell("Header", UNIT_CAPTION));
        if (rows != null) {
            for (Row row : rows) {
                if (row != null && row.columns != null && row.columns.size() >= UNIT) {
                    row.columns.add(UNIT, cell("Normal", ""));
                }
            }
        }
        return true;
    }

    private static boolean hasUnit(Row header) {
        for (Column column : header.columns) {
            if (UNIT_CAPTION.equals(column.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * rowStyle is "Header" or "Normal" here; colours and alignment are the same for both.
     */
    private static Column cell(String rowStyle, String value) {
        return new Column("#FFFFFF", false, "#000000", "left", rowStyle, value, "middle");
    }

}
