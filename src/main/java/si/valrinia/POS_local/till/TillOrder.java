package si.valrinia.POS_local.till;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.pricing.BundlePricer;
import si.valrinia.POS_local.pricing.LinePricer;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Order-on-table mechanics shared by till screens.
 * {@link #quantityOf(ITableCursor, String)} sums every line of an article on the
 * current table (0 = not ordered).
 */
public final class TillOrder {

    private TillOrder() {
    }

    /** Total ordered quantity of {@code articleId} on the cursor's table; 0 if not ordered. */
    public static BigDecimal quantityOf(ITableCursor cursor, String articleId) {
        BigDecimal total = BigDecimal.ZERO;
        // Bundle free-part lines are summed too, and a line whose amount can't be read adds 0.
        for (int idx : lineIndicesOf(cursor, articleId)) {
            total = total.add(quantityAt(cursor, idx));
        }
        return total;
    }

    /** Index of the last order-list line for {@code articleId} that is not a bundle's free part,
     *  or -1 if none. */
    public static int lastLineIndexOf(ITableCursor cursor, String articleId) {
        ArrayList<Integer> lines = lineIndicesOf(cursor, articleId);
        // The scan runs from the newest line back and skips free parts, so an article with only
        // free-part lines gives -1.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (!isBundleFree(cursor, lines.get(i))) return lines.get(i);
        }
        return -1;
    }

    /**
     * Removes the last line for {@code articleId} together with the article's bundle free-part
     * lines, then rebalances bundle pricing. Returns {@code false} if the article is not on the
     * table (nothing to remove).
     */
    public static boolean removeLast(ITableCursor cursor, String articleId) {
        int last = lastLineIndexOf(cursor, articleId);
        if (last == -1) return false;
        // Besides the last line, every free-part line of the article is removed, wherever it sits
        // in the list.
        ArrayList<Integer> lines = lineIndicesOf(cursor, articleId);
        // Walk from the end so removals don't shift the indices still to be visited.
        for (int i = lines.size() - 1; i >= 0; i--) {
            int idx = lines.get(i);
            if (idx == last || isBundleFree(cursor, idx)) {
                cursor.removeArticleFromOrderList(idx);
            }
        }
        // Rebalancing runs once, after all removals, so it sees the final list.
        BundlePricer.rebalance(cursor);
        return true;
    }

    /**
     * True iff {@link #removeLast} would remove a line that {@link SentLines} marks as sent
     * (the last line or one of the article's bundle free-part lines).
     */
    public static boolean removeLastTouchesSent(ITableCursor cursor, String articleId) {
        int last = lastLineIndexOf(cursor, articleId);
        if (last == -1) return false;
        for (int idx : lineIndicesOf(cursor, articleId)) {
            // This selection must match removeLast's: the last line plus every free-part line of
            // the article.
            if (idx != last && !isBundleFree(cursor, idx)) continue;
            if (SentLines.isSent(cursor, idx)) return true;
        }
        return false;
    }

    /** Sum of {@link SentLines#lowestQuantityAt} over every line of the article. */
    public static BigDecimal lowestQuantityOf(ITableCursor cursor, String articleId) {
        BigDecimal total = BigDecimal.ZERO;
        for (int idx : lineIndicesOf(cursor, articleId)) {
            total = total.add(SentLines.lowestQuantityAt(cursor, idx));
        }
        return total;
    }

    /**
     * Sets the total ordered quantity of {@code articleId} to {@code target}: grows the last line,
     * or shrinks lines starting from the newest one, removing lines that drop to zero. Runs as a
     * {@link SentLines} change.
     */
    public static void setQuantity(ITableCursor cursor, String articleId, BigDecimal target) {
        if (cursor == null) return;
        SentLines.change(cursor, () -> {
            ArrayList<Integer> lines = lineIndicesOf(cursor, articleId);
            int last = lastLineIndexOf(cursor, articleId);
            // With only free-part lines there is no line to grow, so nothing changes.
            if (lines.isEmpty() || last == -1) return;
            // The current total includes free-part lines, so the target does too.
            BigDecimal current = quantityOf(cursor, articleId);
            BigDecimal diff = Quantity.round(target).subtract(current); // +: grow, −: shrink
            // When the diff is zero the shrink branch runs with nothing to remove, and only the
            // rebalance has an effect.
            if (diff.signum() > 0) {
                // Grow the last line.
                cursor.setAmount(last, Quantity.stored(quantityAt(cursor, last).add(diff)));
            } else {
                // Shrink/remove across lines, starting from the newest one.
                BigDecimal toRemove = diff.negate();
                // Example: lines of 2 and 3 (newest), target 1, diff -4. The 3 is removed and the
                // 2 becomes 1. Removing from the end keeps earlier indices valid. A target below
                // zero empties every line.
                for (int i = lines.size() - 1; i >= 0 && toRemove.signum() > 0; i--) {
                    int idx = lines.get(i);
                    BigDecimal line = quantityAt(cursor, idx);
                    BigDecimal take = line.min(toRemove);
                    // A line that reads 0 (zero or unparseable) has take 0 equal to line, so it is
                    // removed without reducing toRemove.
                    if (take.compareTo(line) == 0) {
                        cursor.removeArticleFromOrderList(idx);
                    } else {
                        cursor.setAmount(idx, Quantity.stored(line.subtract(take)));
                    }
                    toRemove = toRemove.subtract(take);
                }
            }
            BundlePricer.rebalance(cursor);
        });
    }

    /** Sum of savings (catalogue price − paid price) over price-list and promotion lines,
     *  2 decimals. */
    public static BigDecimal savings(ITableCursor cursor) {
        BigDecimal total = BigDecimal.ZERO;
        if (cursor == null) return total;
        try {
            ArrayList<Row> rows = cursor.getOrderList();
            Row headerRow = cursor.getHeaderRow();
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                LinePricing pricing = row.pricing;
                // catalogueCents is in cents, and lines without it are skipped.
                if (pricing == null || pricing.catalogueCents == null
                        || (!pricing.isPriceList() && !pricing.isPromotion())) continue;
                // A line that fails to parse is skipped, and the others still count.
                try {
                    BigDecimal amount = decimal(cursor.getAmount(i));
                    BigDecimal price = decimal(OrderListHelper.GetValue_ByColumnName(
                            row, headerRow, "Cena z davkom"));
                    // Example: price 2.50, amount 3, discount 10 gives paid 6.75. A catalogue of
                    // 300 cents gives 9.00, so the saving is 2.25.
                    BigDecimal paid = price.multiply(amount)
                            .multiply(BigDecimal.valueOf(100).subtract(decimal(cursor.getDiscount(i))))
                            .divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.HALF_UP);
                    BigDecimal catalogue = BigDecimal.valueOf(pricing.catalogueCents, 2)
                            .multiply(amount).setScale(2, java.math.RoundingMode.HALF_UP);
                    total = total.add(catalogue.subtract(paid));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            // Any failure reading the list itself gives 0.
            return BigDecimal.ZERO;
        }
        // Never negative.
        return total.signum() > 0 ? total : BigDecimal.ZERO;
    }

    /** Parses a decimal that may use a comma separator; null or blank → 0. */
    private static BigDecimal decimal(String value) {
        // "1,5" parses as 1.5. Non-numeric text throws NumberFormatException, so callers must
        // catch it.
        String s = value == null ? "" : value.trim().replace(',', '.');
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** True iff this line is a bundle's free part. */
    private static boolean isBundleFree(ITableCursor cursor, int idx) {
        // An out-of-range index or any failure counts as a normal line.
        try {
            return LinePricing.isBundleFree(cursor.getOrderList().get(idx).pricing);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Adds one article (by barcode) to the current order, prices the new line and rebalances
     *  bundle pricing.
     *  @throws Exception when no table is open or the article can't be added. */
    public static void add(ITableCursor cursor, String barkoda) throws Exception {
        if (cursor == null) throw new Exception("Miza ni odprta.");
        Row row = GGlobals.barkodaToRow(barkoda);
        // Order matters: add the line, price it, then rebalance, so the rebalance sees the new
        // line's pricing.
        cursor.addArticleOnOrderList(row);
        LinePricer.priceAddedLine(cursor, row);
        BundlePricer.rebalance(cursor);
    }

    /**
     * Total ordered quantity per article code on the cursor's table, computed in one pass over
     * the order list. The separation line is skipped; codes are trimmed (matching
     * {@link #quantityOf(ITableCursor, String)}).
     */
    public static HashMap<String, BigDecimal> quantitiesByCode(ITableCursor cursor) {
        HashMap<String, BigDecimal> totals = new HashMap<>();
        if (cursor == null || GGlobals.sifrantArtiklovHeaderRow == null) return totals;
        int siflaCol = OrderListHelper.parseColumnIndex(
                GGlobals.sifrantArtiklovHeaderRow, "\u0160ifra artikla");
        if (siflaCol < 0) return totals;
        java.util.ArrayList<Row> orderList = cursor.getOrderList();
        if (orderList == null) return totals;
        for (int i = 0; i < orderList.size(); i++) {
            Row row = orderList.get(i);
            if (row == null || row.columns == null) continue;
            // The separation line is recognised by "SEPARATION" in column 0, but only when the row
            // is long enough to hold the code column.
            if (row.columns.size() > siflaCol
                    && "SEPARATION".equals(row.columns.get(0).getValue())) continue;
            // A row too short for the code column has no code and is skipped.
            if (row.columns.size() <= siflaCol) continue;
            String code = row.columns.get(siflaCol).getValue().trim();
            BigDecimal qty = totals.get(code);
            // Codes are trimmed, so " A1" and "A1" add into one total.
            totals.put(code, (qty == null ? BigDecimal.ZERO : qty).add(quantityAt(cursor, i)));
        }
        return totals;
    }

    /**
     * The order's total item count: the sum of the per-line quantities. Uses
     * {@link ITableCursor#getTotalKolicinaOfArticlesOnOrderList()} and falls back to summing
     * the quantity of every order-list line if that call fails.
     */
    public static BigDecimal totalQuantity(ITableCursor cursor) {
        if (cursor == null) return BigDecimal.ZERO;
        try {
            // The fallback below does not skip the separation line, and its quantity counts if it
            // parses.
            return cursor.getTotalKolicinaOfArticlesOnOrderList();
        } catch (Exception e) {
            BigDecimal total = BigDecimal.ZERO;
            java.util.ArrayList<Row> orderList = cursor.getOrderList();
            if (orderList == null) return total;
            for (int i = 0; i < orderList.size(); i++) total = total.add(quantityAt(cursor, i));
            return total;
        }
    }

    /** Indices of every order-list line whose article code equals {@code articleId} (trimmed);
     *  the separation line is skipped. */
    private static ArrayList<Integer> lineIndicesOf(ITableCursor cursor, String articleId) {
        ArrayList<Integer> indices = new ArrayList<>();
        // Null input or a missing header gives no lines, so callers treat the article as not
        // ordered.
        if (cursor == null || articleId == null || GGlobals.sifrantArtiklovHeaderRow == null) return indices;
        int siflaCol = OrderListHelper.parseColumnIndex(
                GGlobals.sifrantArtiklovHeaderRow, "\u0160ifra artikla");
        if (siflaCol < 0) return indices;
        java.util.ArrayList<Row> orderList = cursor.getOrderList();
        if (orderList == null) return indices;
        String id = articleId.trim();
        for (int i = 0; i < orderList.size(); i++) {
            Row row = orderList.get(i);
            if (row == null || row.columns == null) continue;
            if (row.columns.size() > siflaCol
                    && "SEPARATION".equals(row.columns.get(0).getValue())) continue;
            // Both sides are trimmed before comparing.
            if (row.columns.size() > siflaCol && id.equals(row.columns.get(siflaCol).getValue().trim())) indices.add(i);
        }
        return indices;
    }

    /**
     * Any failure reading the amount gives 0 rather than an exception.
     */
    private static BigDecimal quantityAt(ITableCursor cursor, int idx) {
        try {
            return Quantity.parse(cursor.getAmount(idx));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
