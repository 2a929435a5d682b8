package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

/**
 * Holds the activity a chain step works on and the step that runs after it.
 */
public abstract class FinishingOperationBase {

    protected Activity activity;
    protected IFinishingOperation next;

    public FinishingOperationBase(Activity activity, IFinishingOperation next) {
        this.activity = activity;
        this.next = next;
    }
}
