/*
 * Works out which parts of a table's order lines still need to go to Valrinia, and keeps a
 * per-table record of the quantities already sent. toSend subtracts the held quantities from the
 * current lines by line key. plus adds a sent batch to the held map. held and remember load and
 * store that map as versioned JSON under a "T<index>" key, while markPending and settled manage a
 * separate "_AT" entry for the same table. The usual sequence is to read held, call toSend,
 * export, and then store plus(held, sent) with remember.
 */
package si.valrinia.POS_local.order_finishing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.valrinia_sync.MizaLineKey;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.Cents;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.Quantity;

/**
 * Tracks, per table, how much of each order line has already been sent to Valrinia, so that only
 * new quantities go out the next time.
 */
public final class NarociloSent {

    private static final String FILE = "VALRINIA_SYNC_SENT";
    /**
     * held throws away any stored record with a different version and returns an empty map, so a
     * change to the stored shape needs a new number here.
     */
    private static final int VERSION = 2;

    private NarociloSent() {
    }

    public static List<Row> toSend(List<Row> orderList, Map<String, Double> alreadySent) {
        List<Row> result = new ArrayList<>();
        if (orderList == null) return result;
        // A copy is made because the sent amounts are used up row by row, and the caller's map
        // must stay unchanged.
        Map<String, Double> remaining = alreadySent == null
                ? new HashMap<>()
                : new HashMap<>(alreadySent);
        for (Row row : orderList) {
            if (row == null || OrderLines.isSeparator(row)) continue;
            String key = key(row);
            double qty = quantity(row);
            // Rows with the same key share one sent balance and draw from it in list order. For
            // example, if 3 was sent for key K and there are two rows of 2, the first row is fully
            // covered and leaves 1, and the second row sends 2 - 1 = 1.
            double sent = remaining.containsKey(key) ? remaining.get(key) : 0.0;
            if (sent >= qty) {
                remaining.put(key, sent - qty);
                continue;
            }
            // Once a row is larger than the remaining balance, the balance becomes zero, so later
            // rows with this key are sent in full.
            remaining.put(key, 0.0);
            if (sent <= 0.0) {
                result.add(row.deepCopy());
            } else {
                // only the part of the quantity not yet sent
                Row residual = row.deepCopy();
                // Column 7 holds the quantity. format keeps the original row's decimal separator
                // in the reduced quantity.
                OrderLines.set(residual, 7,
                        format(qty - sent, OrderLines.get(row, 7)));
                result.add(residual);
            }
        }
        return result;
    }

    /**
     * Adds up the quantity for each key in first-seen order, skipping null and separator rows.
     * Rows that share a key are added together.
     */
    public static Map<String, Double> quantities(List<Row> orderList) {
        Map<String, Double> result = new LinkedHashMap<>();
        if (orderList == null) return result;
        for (Row row : orderList) {
            if (row == null || OrderLines.isSeparator(row)) continue;
            String key = key(row);
            double current = result.containsKey(key) ? result.get(key) : 0.0;
            result.put(key, current + quantity(row));
        }
        return result;
    }

    /**
     * Returns a new map and leaves base unchanged. A null base is treated as empty.
     */
    public static Map<String, Double> plus(Map<String, Double> base, List<Row> added) {
        Map<String, Double> result = base == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(base);
        for (Map.Entry<String, Double> entry : quantities(added).entrySet()) {
            double current = result.containsKey(entry.getKey()) ? result.get(entry.getKey()) : 0.0;
            result.put(entry.getKey(), current + entry.getValue());
        }
        return result;
    }

    static String key(Row row) {
        return MizaLineKey.of(row);
    }

    /**
     * Copies every non-null row, separators included. Each non-separator copy gets column 2 set to
     * the net value in cents, formatted, and column 9 set to "0". The net value is read from the
     * source row, which is not changed.
     */
    public static List<Row> asSentToValrinia(List<Row> rows) {
        List<Row> result = new ArrayList<>();
        if (rows == null) return result;
        for (Row src : rows) {
            if (src == null) continue;
            Row copy = src.deepCopy();
            if (!OrderLines.isSeparator(copy)) {
                OrderLines.set(copy, 2, Cents.format(MizaLineKey.netCents(src)));
                OrderLines.set(copy, 9, "0");
            }
            result.add(copy);
        }
        return result;
    }

    static double quantity(Row row) {
        return MizaLineKey.number(OrderLines.get(row, 7));
    }

    /**
     * NaN and infinite values skip Quantity.stored, because BigDecimal.valueOf rejects them. If
     * the original text uses a comma, dots become commas: for example, 1.5 with original "2,5"
     * gives "1,5".
     */
    static String format(double value, String original) {
        String stored = Double.isNaN(value) || Double.isInfinite(value)
                ? String.valueOf(value)
                : Quantity.stored(BigDecimal.valueOf(value));
        return original != null && original.contains(",") ? stored.replace('.', ',') : stored;
    }

    /**
     * Returns an empty map when nothing is stored, the text is blank or unparsable, the version
     * differs, or the lines are missing.
     */
    public static Map<String, Double> held(int tableIndex) {
        String raw = GPersistentString.Get(FILE, key(tableIndex));
        if (raw == null || raw.isEmpty()) return new LinkedHashMap<>();
        try {
            Record parsed = GsonProvider.get().fromJson(raw, Record.class);
            return parsed != null && parsed.v == VERSION && parsed.lines != null
                    ? parsed.lines : new LinkedHashMap<>();
        } catch (Exception ignored) {
            return new LinkedHashMap<>();
        }
    }

    public static void remember(int tableIndex, Map<String, Double> lines) {
        Record record = new Record();
        record.v = VERSION;
        // A null map is stored as an empty map, and a copy is taken so later changes by the caller
        // are not stored.
        record.lines = new LinkedHashMap<>(lines == null ? new LinkedHashMap<>() : lines);
        GPersistentString.Set(FILE, key(tableIndex),
                GsonProvider.get().toJson(record));
    }

    /**
     * Clears both the sent record and the pending marker for the table.
     */
    public static void forget(int tableIndex) {
        GPersistentString.Set(FILE, key(tableIndex), "");
        settled(tableIndex);
    }

    public static String pendingSince(int tableIndex) {
        return GPersistentString.Get(FILE, key(tableIndex) + "_AT");
    }

    /**
     * A missing timestamp is stored as "?" so that pendingSince stays non-empty, because settled
     * marks "not pending" with an empty string.
     */
    public static void markPending(int tableIndex, String lastReadAt) {
        GPersistentString.Set(FILE, key(tableIndex) + "_AT",
                lastReadAt == null || lastReadAt.isEmpty() ? "?" : lastReadAt);
    }

    public static void settled(int tableIndex) {
        GPersistentString.Set(FILE, key(tableIndex) + "_AT", "");
    }

    private static String key(int tableIndex) {
        return "T" + tableIndex;
    }

    /**
     * This is the JSON shape written by remember and read by held: a version number and quantities
     * by line key.
     */
    private static class Record {
        int v;
        LinkedHashMap<String, Double> lines;
    }
}
