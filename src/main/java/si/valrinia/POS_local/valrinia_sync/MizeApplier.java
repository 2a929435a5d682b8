package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.sqlite.Cents;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.order_finishing.NarociloSent;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.Quantity;
import si.valrinia.POS_local.till.TillActivity;

/**
 * Makes the till show Valrinia's open bills.
 */
public final class MizeApplier {

    private MizeApplier() {
    }

    public static void apply(TillActivity screen, ValriniaSyncEvent event) {
        if (screen == null || event == null) {
            return;
        }
        // Taken before releaseClosed, so the clearing skips every table closing at the start of
        // this event.
        Set<Integer> closing = MizaClosing.closingTables();
        boolean changed = emptyPaidMize(screen, event.decision, closing);
        if (event.state != null) {
            // Tables Valrinia shows open are no longer closing.
            MizaClosing.releaseClosed(event.state.openTableNumbers());
        }
        // followValrinia always runs, whatever the clearing did.
        changed |= followValrinia(screen, event.state, MizaClosing.closingTables());
        // One refresh however many tables changed.
        if (changed) {
            screen.refreshCurrentScreen();
        }
    }

    /**
     * Clears the mizas the decision says Valrinia has closed, and resets what NarociloSent
     * remembers for them. Closing tables are skipped. Returns whether a miza was cleared.
     */
    private static boolean emptyPaidMize(TillActivity screen, MizeReconciler.Decision decision,
                                         Set<Integer> closing) {
        if (decision == null) {
            return false;
        }
        StringBuilder cleared = new StringBuilder();
        int count = 0;
        for (int number : decision.clear) {
            if (closing.contains(number)) {
                continue; // closing here: left alone
            }
            // Each table on its own: a failure leaves that table as it was and out of the message.
            try {
                ITableCursor cursor = screen.getCursor(number);
                cursor.clearOrderList();
                // Only after the list is cleared; if clearing throws, NarociloSent keeps its
                // memory.
                NarociloSent.forget(number);
                if (cleared.length() > 0) {
                    cleared.append(", ");
                }
                cleared.append(number);
                count++;
            } catch (Exception e) {
                Log.w("ValriniaSync", "miza " + number + ": could not be cleared", e);
            }
        }
        // Replaced even when nothing was cleared. A table skipped here (closing or failed) is not
        // in the new snapshot, so the next poll does not offer it for clearing again.
        ValriniaSyncSettings.setLastSeenOpenMize(decision.openInValrinia);
        if (cleared.length() == 0) {
            return false;
        }
        say(screen, count == 1
                ? "Miza " + cleared + ": racun je izdan v Birokratu, miza je izpraznjena."
                : "Mize " + cleared + ": racuni so izdani v Birokratu, mize so izpraznjene.");
        return true;
    }

    // -- follow Valrinia, where the till has nothing pending ------------------

    /** True when something was rebuilt -- and only then is a screen refresh worth doing. */
    private static boolean followValrinia(TillActivity screen, MizaState state, Set<Integer> closing) {
        if (state == null) {
            return false;
        }
        boolean changed = false;
        int strangers = 0;
        for (MizaState.MizaTable table : state.tables) {
            if (table == null) {
                continue;
            }
            if (closing.contains(table.tableNumber)) {
                continue; // closing: nothing may rebuild it
            }
            try {
                if (follow(screen, table, state.readAt)) {
                    changed = true;
                }
            } catch (ArticleNotInCatalogue e) {
                // The rest of the table was rebuilt all the same.
                strangers += 1;
                changed = true;
            } catch (Exception e) {
                Log.w("ValriniaSync", "miza " + table.tableNumber + ": could not follow", e);
            }
        }
        if (strangers > 0) {
            say(screen, "Nekaterih artiklov iz Birokrata ni v sifrantu te blagajne.");
        }
        return changed;
    }

    /**
     * @return whether the table was rebuilt.
     * @throws Exception if a line's article is not in the catalogue, or the cursor fails.
     */
    private static boolean follow(TillActivity screen, MizaState.MizaTable table, String readAt) throws Exception {
        int number = table.tableNumber;
        ITableCursor cursor = screen.getCursor(number);
        Map<String, Double> held = NarociloSent.held(number);
        boolean hasUnsent = !NarociloSent.toSend(cursor.getOrderList(), held).isEmpty();

        MizeAdoption.Plan plan;
        // MizeAdoption never adopts while the time is unknown; stamping this read gives the grace
        // a start.
        if (MizeAdoption.PENDING_UNKNOWN.equals(NarociloSent.pendingSince(number))) {
            // Pending since an unknown time: count from this read instead.
            NarociloSent.markPending(number, readAt);
            return false; // plan again on the next poll
        }
        plan = MizeAdoption.plan(hasUnsent, held, table, NarociloSent.pendingSince(number), readAt);
        if (!plan.adopts()) {
            return false;
        }

        Map<String, Double> theirs = MizeAdoption.quantities(plan.lines);
        // Already equal within 0.01: only marks settled, with no rebuild and no refresh.
        if (MizeAdoption.same(theirs, NarociloSent.quantities(cursor.getOrderList()))) {
            NarociloSent.settled(number);
            return false;
        }

        Log.i("ValriniaSync", "miza " + number + ": following Valrinia (" + plan.reason + "), "
                + plan.lines.size() + " lines");
        try {
            rebuild(cursor, plan.lines);
        } catch (ArticleNotInCatalogue e) {
            // The known lines are already on the till: hold Valrinia's bill as sent all the same.
            NarociloSent.remember(number, theirs);
            NarociloSent.settled(number);
            throw e;
        }

        // Valrinia's bill is now what the till holds as sent.
        NarociloSent.remember(number, theirs);
        NarociloSent.settled(number);
        return true;
    }

    /**
     * Replaces the table's lines with Valrinia's, carrying over the pricing of lines that
     * were already on the till.
     */
    private static void rebuild(ITableCursor cursor, List<MizaState.MizaLine> lines) throws Exception {
        List<MizaState.MizaLine> unknown = new ArrayList<>();
        // The first row per MizaLineKey, copied before the list is cleared.
        Map<String, Row> previous = new HashMap<>();
        for (Row row : cursor.getOrderList()) {
            if (row == null || OrderLines.isSeparator(row)) {
                continue;
            }
            String key = MizaLineKey.of(row);
            // Only the first row of a key gives its pricing; later rows with that key are ignored.
            if (!previous.containsKey(key)) {
                previous.put(key, row.deepCopy());
            }
        }
        cursor.clearOrderList();
        for (MizaState.MizaLine line : lines) {
            if (line == null) {
                continue;
            }
            Row resolved = catalogue(line.articleCode);
            if (resolved == null) {
                // Recorded, not thrown: one unknown article must not discard the rest of the bill.
                unknown.add(line);
                continue;
            }
            // A copy goes on the list, never the catalogue row itself.
            Row row = resolved.deepCopy();
            int before = cursor.getOrderList().size();
            cursor.addArticleOnOrderList(row);
            List<Row> after = cursor.getOrderList();
            // A longer list means a new row was added; otherwise the article merged into a row
            // already there.
            if (after.size() > before) {
                // Found by equals; if not found, the row keeps its default amount, pricing and
                // comment.
                int index = after.indexOf(row);
                if (index >= 0) {
                    cursor.setAmount(index, number(line.quantity));
                    // A line that was on the till keeps its pricing; a new one takes
                    // Valrinia's price and discount.
                    Row old = previous.get(MizaLineKey.of(line));
                    if (old != null) {
                        cursor.applyPricing(index, OrderLines.get(old, 2),
                                OrderLines.get(old, 9),
                                old.pricing == null ? null : old.pricing.copy());
                    } else {
                        cursor.setPrice(index, Cents.format(line.unitPriceCents));
                        cursor.setDiscount(index, number(line.discountPct));
                    }
                    cursor.setComment(index, line.comment == null ? "" : line.comment);
                }
            } else {
                // Merged into an existing row, which took one more: replace that one with the
                // line's quantity.
                int index = indexOf(cursor, OrderLines.get(row, 0));
                if (index >= 0) {
                    // Adds the line's quantity to what the row held before: a row at 2, bumped to
                    // 3 by the add, with a line of 4 ends at 3 - 1 + 4 = 6. Only the first row
                    // whose column 0 matches is changed.
                    cursor.setAmount(index, number(MizaLineKey.number(cursor.getAmount(index)) - 1.0 + line.quantity));
                }
            }
        }
        // One flush after all lines are placed.
        cursor.flush();
        if (!unknown.isEmpty()) {
            // Thrown after flush(): what could be rebuilt is already on the till.
            throw new ArticleNotInCatalogue(unknown.size() + " lines");
        }
    }

    private static Row catalogue(String articleCode) {
        // Without a catalogue every line counts as unknown.
        if (articleCode == null || GGlobals.articleBySifra == null) {
            return null;
        }
        return GGlobals.articleBySifra.get(articleCode.trim());
    }

    private static int indexOf(ITableCursor cursor, String articleCode) {
        List<Row> rows = cursor.getOrderList();
        for (int i = 0; i < rows.size(); i++) {
            if (articleCode.equals(OrderLines.get(rows.get(i), 0))) {
                return i;
            }
        }
        return -1;
    }

    /** One canonical stored form for a number; NaN and infinity become "0". */
    private static String number(double value) {
        // BigDecimal.valueOf throws NumberFormatException for NaN and infinity.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        return Quantity.stored(BigDecimal.valueOf(value));
    }

    private static void say(TillActivity screen, String text) {
        Toast.makeText(screen, text, Toast.LENGTH_LONG).show();
    }

    private static class ArticleNotInCatalogue extends Exception {
        ArticleNotInCatalogue(String detail) {
            super(detail);
        }
    }
}
