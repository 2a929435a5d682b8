package si.valrinia.POS_local.valrinia_sync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Decides what the till should do with one open Valrinia bill, on one read.
 * No Android, no clock of its own: {@code readAt} is always passed in.
 */
public final class MizeAdoption {

    public enum Action { NOTHING, ADOPT }

    /** What to do this time round. */
    public static final class Plan {
        public final Action action;
        public final List<MizaState.MizaLine> lines;   // the bill to take on, when ADOPT
        public final String reason;                    // why, for the log

        Plan(Action action, List<MizaState.MizaLine> lines, String reason) {
            this.action = action;
            // Never null, so callers may read lines.size() even when the plan does nothing.
            this.lines = lines == null ? new ArrayList<MizaState.MizaLine>() : lines;
            this.reason = reason;
        }

        public boolean adopts() {
            return action == Action.ADOPT;
        }
    }

    /** How long a send may stay missing from Valrinia before Valrinia's bill is adopted anyway. */
    public static final long GRACE_SECONDS = 90;

    /** Stands in for a pending time that is not known. */
    public static final String PENDING_UNKNOWN = "?";

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Plan NOTHING_YET = new Plan(Action.NOTHING, null, "");

    private MizeAdoption() {
    }

    /**
     * @param hasUnsent     the till has lines Valrinia does not know about yet
     * @param held          what NarociloSent remembers sending (null = nothing)
     * @param table         what Valrinia reports for this bill (null = not open there)
     * @param pendingSince  null or empty when the till is settled, otherwise when the send
     *                      went out (or {@link #PENDING_UNKNOWN} when that time is missing)
     * @param readAt        when this state was read
     */
    public static Plan plan(boolean hasUnsent, Map<String, Double> held, MizaState.MizaTable table,
                            String pendingSince, String readAt) {
        if (hasUnsent) {
            return new Plan(Action.NOTHING, null, "till has unsent lines");
        }
        // A bill not open in Valrinia becomes an empty list, so a settled till adopting it is left
        // with no lines.
        List<MizaState.MizaLine> valrinia = table == null ? new ArrayList<MizaState.MizaLine>() : table.lines;

        if (PENDING_UNKNOWN.equals(pendingSince)) {
            // Without the send time there is nothing to compare against: do not adopt.
            return new Plan(Action.NOTHING, null, "pending since unknown");
        }

        if (pendingSince == null || pendingSince.isEmpty()) {
            // Settled: take Valrinia to be right.
            return new Plan(Action.ADOPT, valrinia, "nothing pending");
        }

        // False also when either time fails to parse or both times are equal, so an unreadable
        // readAt never leads to adoption here.
        if (!isAfter(readAt, pendingSince)) {
            // This state is not newer than our send: it cannot contain it, whatever it says.
            return new Plan(Action.NOTHING, null, "state older than the send");
        }

        // Both maps are per MizaLineKey and Valrinia may hold more than was sent; this only asks
        // that every sent quantity is there.
        if (covers(quantities(valrinia), held)) {
            // The state is newer than our send and carries all of it.
            return new Plan(Action.ADOPT, valrinia, "send acknowledged");
        }

        // With the send at 10:00:00, a read at 10:01:29 gives 89 and keeps waiting; 10:01:30 gives
        // 90 and adopts.
        if (secondsBetween(pendingSince, readAt) >= GRACE_SECONDS) {
            // Valrinia still does not show the whole send, and the grace has run out:
            // adopt Valrinia's bill as it is.
            return new Plan(Action.ADOPT, valrinia,
                    "grace expired");
        }

        return new Plan(Action.NOTHING, null, "waiting for the send to show");
    }

    // -- comparison ----------------------------------------------------------

    public static boolean same(Map<String, Double> a, Map<String, Double> b) {
        // Equal within 0.01 per key both ways; a key that only one side holds at 0 still counts as
        // the same.
        return covers(a, b) && covers(b, a);
    }

    /** a holds everything in b, for at least as much. */
    static boolean covers(Map<String, Double> a, Map<String, Double> b) {
        // With b non-empty, a must not be null.
        if (b == null || b.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Double> want : b.entrySet()) {
            // A key missing from a counts as 0.
            double have = a.containsKey(want.getKey()) ? a.get(want.getKey()) : 0;
            // A hundredth of slack for rounding.
            if (have + 0.01 < want.getValue()) {
                return false;
            }
        }
        return true;
    }

    /** Total quantity per MizaLineKey. */
    static Map<String, Double> quantities(List<MizaState.MizaLine> lines) {
        Map<String, Double> q = new HashMap<>();
        if (lines != null) {
            for (MizaState.MizaLine l : lines) {
                if (l == null) {
                    continue;
                }
                String id = MizaLineKey.of(l);
                // Lines with the same key add up: 1 and 2 of one article give 3.
                q.put(id, (q.containsKey(id) ? q.get(id) : 0) + l.quantity);
            }
        }
        return q;
    }

    // -- time ----------------------------------------------------------------

    static boolean isAfter(String a, String b) {
        Date da = parse(a);
        Date db = parse(b);
        return da != null && db != null && da.after(db);
    }

    static long secondsBetween(String from, String to) {
        Date a = parse(from);
        Date b = parse(to);
        if (a == null || b == null) {
            return 0;
        }
        // Whole seconds, truncated; negative when to is earlier than from.
        return (b.getTime() - a.getTime()) / 1000;
    }

    private static Date parse(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            // A new formatter per call, as SimpleDateFormat is not thread-safe; Locale.US fixes
            // the format regardless of device settings.
            return new SimpleDateFormat(FORMAT, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
