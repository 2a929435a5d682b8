package si.valrinia.POS_local.orders_full.orders_activity.order_state;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Finds a row's cell by the caption in the header row. Lookups return -1 when no caption matches;
 * the value getters then throw IndexOutOfBoundsException, as they do for a row too short for the
 * column.
 */
public class OrderListHelper {

    /** First column whose caption equals the name exactly. */
    public static int parseColumnIndex(Row header, String name) {
        for (int i = 0; i < header.columns.size(); i++) {
            if (name.equals(header.columns.get(i).getValue())) return i;
        }
        return -1;
    }

    /** First column whose caption starts with the prefix. */
    public static int parseColumnIndex_StartsWith(Row header, String prefix) {
        for (int i = 0; i < header.columns.size(); i++) {
            String caption = header.columns.get(i).getValue();
            if (caption != null && caption.startsWith(prefix)) return i;
        }
        return -1;
    }

    private static int parseColumnIndex_EndsWith(Row header, String postfix) {
        for (int i = 0; i < header.columns.size(); i++) {
            String caption = header.columns.get(i).getValue();
            if (caption != null && caption.endsWith(postfix)) return i;
        }
        return -1;
    }

    public static String GetValue_ByColumnName(Row row, Row header, String name) {
        return row.columns.get(parseColumnIndex(header, name)).getValue();
    }

    public static String GetValue_ByColumnNamePrefix(Row row, Row header, String prefix) {
        return row.columns.get(parseColumnIndex_StartsWith(header, prefix)).getValue();
    }

    public static String GetValue_ByColumnNamePostfix(Row row, Row header, String postfix) {
        return row.columns.get(parseColumnIndex_EndsWith(header, postfix)).getValue();
    }

    public static void SetValue_ByColumnNamePrefix(Row row, Row header, String prefix, String value) {
        row.columns.get(parseColumnIndex_StartsWith(header, prefix)).setValue(value);
    }
}
