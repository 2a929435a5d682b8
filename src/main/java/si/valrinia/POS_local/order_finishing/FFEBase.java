package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

/**
 * Holds the activity a reporting step works on and the step that runs after it.
 */
abstract class FFEBase {

    protected Activity activity;
    protected IFiscallizeFlowElement next;

    FFEBase(Activity activity, IFiscallizeFlowElement next) {
        this.activity = activity;
        this.next = next;
    }
}
