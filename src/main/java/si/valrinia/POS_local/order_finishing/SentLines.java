/*
 * Works out which lines of a table's order are already covered by quantities recorded as sent, and
 * blocks edits that would reduce those quantities. The sent quantities come per key from
 * NarociloSent.held and are only consulted when the licence allows the MIZE_SYNC module. The
 * list-based sentPerLine spreads them over the order's lines, and the cursor-based readers index
 * into that result. change runs an edit on a deep-copied snapshot and asks takesSomethingSent
 * whether to roll it back. The say helpers show the matching lock messages as long toasts.
 */
package si.valrinia.POS_local.order_finishing;

import android.content.Context;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public final class SentLines {

    /**
     * Tolerance for floating-point leftovers: a sent or remaining quantity of 0.004 counts as
     * nothing, so rounding residue never locks a line.
     */
    private static final double SLACK = 0.005;

    public static boolean anySent(ITableCursor cursor) {
        if (cursor == null || !licensed()) return false;
        for (Double held : NarociloSent.held(cursor.getTableIndex()).values())
            if (held != null && held > SLACK) return true;
        return false;
    }

    public static double[] sentPerLine(ITableCursor cursor) {
        List<Row> order = cursor == null ? null : cursor.getOrderList();
        if (order == null || !licensed())
            return new double[order == null ? 0 : order.size()];
        return sentPerLine(order, NarociloSent.held(cursor.getTableIndex()));
    }

    public static double sentAt(ITableCursor cursor, int lineIndex) {
        if (cursor == null || !licensed()) return 0;
        List<Row> order = cursor.getOrderList();
        if (order == null || lineIndex < 0 || lineIndex >= order.size()) return 0;
        return sentPerLine(order, NarociloSent.held(cursor.getTableIndex()))[lineIndex];
    }

    public static boolean isSent(ITableCursor cursor, int lineIndex) {
        return sentAt(cursor, lineIndex) > SLACK;
    }

    public static BigDecimal lowestQuantityAt(ITableCursor cursor, int lineIndex) {
        double sent = sentAt(cursor, lineIndex);
        // The sent quantity is rounded to two decimals, half up; for example 1.005 becomes 1.01,
        // while 0.004 gives zero.
        return sent <= SLACK ? BigDecimal.ZERO
                : BigDecimal.valueOf(sent).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Each key's held quantity is handed out to lines in list order, and earlier lines claim
     * first; for example held {A: 3} over lines A×2, A×2 gives [2, 1].
     */
    public static double[] sentPerLine(List<Row> order, Map<String, Double> held) {
        double[] perLine = new double[order == null ? 0 : order.size()];
        if (order == null || held == null || held.isEmpty()) return perLine;

        // A working copy is decremented as lines claim, so the caller's held map stays unchanged.
        Map<String, Double> current = new HashMap<>(held);
        for (int i = 0; i < order.size(); i++) {
            Row line = order.get(i);
            // Null rows and separator rows never claim anything and keep 0.
            if (line == null || OrderLines.isSeparator(line)) continue;
            String key = NarociloSent.key(line);
            Double budget = current.get(key);
            if (budget == null || budget <= SLACK) continue;
            double claim = Math.min(NarociloSent.quantity(line), budget);
            perLine[i] = claim;
            current.put(key, budget - claim);
        }
        return perLine;
    }

    public static boolean change(ITableCursor cursor, Runnable mutation) {
        if (cursor == null) return false;
        // Without the licence the held map is empty, so the edit runs unchecked.
        Map<String, Double> held = licensed()
                ? NarociloSent.held(cursor.getTableIndex()) : new HashMap<>();
        if (held.isEmpty()) {
            mutation.run();
            return true;
        }

        // Rows are deep-copied because the edit may change row objects in place, and a list of
        // shared references would then hold the edited state.
        List<Row> snapshot = new ArrayList<>();
        for (Row row : cursor.getOrderList())
            snapshot.add(row == null ? null : row.deepCopy());
        mutation.run();

        // True means the edit only added or changed quantity that was not sent, so it is kept.
        if (!takesSomethingSent(snapshot, cursor.getOrderList(), held)) return true;

        // The change would take away already sent quantity: restore the rows from before it.
        List<Row> rows = cursor.getOrderList();
        // The snapshot is put back into the same list object the cursor returns, then the cursor
        // is flushed, and false tells the caller the edit was undone.
        rows.clear();
        rows.addAll(snapshot);
        cursor.flush();
        return false;
    }

    public static boolean takesSomethingSent(List<Row> before, List<Row> after, Map<String, Double> held) {
        if (held == null || held.isEmpty()) return false;
        Map<String, Double> sentBefore = NarociloSent.quantities(before);
        Map<String, Double> sentAfter = NarociloSent.quantities(after);
        for (Map.Entry<String, Double> e : held.entrySet()) {
            // Only the part of the held quantity that was present before counts. For example, held
            // A=3 with 5 before gives was=3; 2.5 after is below 2.995, so the edit is reported,
            // while 4 after is not.
            double was = Math.min(e.getValue() == null ? 0 : e.getValue(), valueOf(sentBefore, e.getKey()));
            if (was <= SLACK) continue;
            if (valueOf(sentAfter, e.getKey()) < was - SLACK) return true;
        }
        return false;
    }

    private static double valueOf(Map<String, Double> map, String key) {
        // A key missing from the map counts as quantity 0.
        Double value = map.get(key);
        return value == null ? 0 : value;
    }

    public static void sayLineLocked(Context context) {
        say(context, LINE_LOCKED);
    }

    public static void sayTableLocked(Context context) {
        say(context, TABLE_LOCKED);
    }

    public static void sayMoveLocked(Context context) {
        say(context, MOVE_LOCKED);
    }

    private static void say(Context context, String text) {
        // A null context shows nothing and raises no error.
        if (context == null) return;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static final String LINE_LOCKED =
            "Postavka je že poslana v Valrinia. Spremenite ali odstranite jo lahko samo na blagajni Valrinia.";

    public static final String TABLE_LOCKED =
            "Na mizi so postavke, ki so že poslane v Valrinia. Mizo lahko izpraznite samo na blagajni Valrinia.";

    public static final String MOVE_LOCKED =
            "Miza je poslana v Valrinia. Prestavite jo na blagajni Valrinia.";

    private static boolean licensed() {
        return Licence.allows(LicensedModule.MIZE_SYNC);
    }

    private SentLines() {
    }
}
