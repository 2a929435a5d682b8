package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import si.valrinia.POS_local.till.TillTables;

/**
 * One sweep of the mize sync: settle closures, read the state, decide, post the decision.
 *
 * <p>A sweep never throws: anything thrown is logged, so one bad sweep does not stop the next.
 */
public final class MizeSync {

    private MizeSync() {
    }

    public static void sweep() {
        try {
            if (!ValriniaSyncSettings.isEnabled()) {
                return;
            }
            // Runs before the read, so this sweep's state is read after whatever these do.
            MizaClosing.upload();
            MizaClosing.carriedOut();

            MizaState state = ValriniaStateReader.read();
            if (state != null) {
                // Only a successful read moves the last read time.
                ValriniaSyncSettings.setLastReadAt(state.readAt);
                MizeReconciler.Decision decision = MizeReconciler.decide(
                        ValriniaSyncSettings.lastSeenOpenMize(), state, TillTables.occupiedTables());
                if (decision.changesAnything()) {
                    Log.i("ValriniaSync", "closed in Valrinia, clearing: " + decision.clear);
                }
                // Posted even with nothing to clear: the applier also follows Valrinia's bills
                // from the state.
                EventBus.getDefault().post(new ValriniaSyncEvent(decision, state));
            }
            // null state: nothing is decided and nothing is posted.
        } catch (Throwable t) {
            // Throwable, so an Error in one sweep does not stop the next.
            Log.w("ValriniaSync", "sweep failed", t);
        }
    }
}
