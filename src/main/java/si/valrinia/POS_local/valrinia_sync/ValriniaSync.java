package si.valrinia.POS_local.valrinia_sync;

/**
 * Shared constants of the Valrinia table synchronization.
 */
public final class ValriniaSync {

    /**
     * One tag for every class of the sync, so a single log filter shows all of it.
     */
    public static final String TAG = "ValriniaSync";

    private ValriniaSync() {
    }
}
