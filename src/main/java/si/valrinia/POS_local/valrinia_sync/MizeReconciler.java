package si.valrinia.POS_local.valrinia_sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Decides which tables to clear on this poll: those seen open on an earlier poll, closed in
 * Valrinia now, and still occupied on the till. A pure function; the applier owns the side effects.
 */
public final class MizeReconciler {

    /**
     * @param lastSeenOpenMize  tables seen open on a previous poll (possibly null)
     * @param state             the state read this time (null = read failed -> clear nothing)
     * @param occupied          numbers of mizas occupied on the till
     */
    public static Decision decide(Set<Integer> lastSeenOpenMize, MizaState state, Set<Integer> occupied) {
        // The caller's snapshot is passed back, so saving it keeps the last good one.
        if (state == null) {
            // Failed read: absence is unknown, not closed. Keep the snapshot, clear nothing.
            return new Decision(Collections.<Integer>emptyList(), lastSeenOpenMize);
        }
        Set<Integer> openInValrinia = state.openTableNumbers();
        List<Integer> clear = new ArrayList<>();
        if (lastSeenOpenMize != null) {
            // Ascending, for a stable clear order.
            for (Integer number : new TreeSet<>(lastSeenOpenMize)) {
                // A table first opened and closed between two polls is never in the snapshot, so
                // it is never cleared; null occupied clears nothing.
                if (!openInValrinia.contains(number) && occupied != null && occupied.contains(number)) {
                    clear.add(number);
                }
            }
        }
        return new Decision(clear, openInValrinia);
    }

    public static final class Decision {
        public final List<Integer> clear;
        public final Set<Integer> openInValrinia;

        Decision(List<Integer> clear, Set<Integer> openInValrinia) {
            this.clear = clear;
            // Copied, so later changes to the caller's set do not reach the decision; null becomes
            // empty.
            this.openInValrinia = openInValrinia == null ? new HashSet<Integer>() : new HashSet<>(openInValrinia);
        }

        public boolean changesAnything() {
            return !clear.isEmpty();
        }
    }

    private MizeReconciler() {
    }
}
