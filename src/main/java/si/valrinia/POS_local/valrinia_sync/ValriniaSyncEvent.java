package si.valrinia.POS_local.valrinia_sync;

/** Result of a sweep: the reconciliation decision together with the state it was made from. */
public class ValriniaSyncEvent {

    /** The decision, and the state it was made from (never null). */
    public final MizeReconciler.Decision decision;
    public final MizaState state;

    public ValriniaSyncEvent(MizeReconciler.Decision decision, MizaState state) {
        this.decision = decision;
        // A null state is replaced by an empty one, so users of state need no null check.
        this.state = state != null ? state : new MizaState();
    }
}
