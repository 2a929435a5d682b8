package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.kiosk.KioskActivity;
import si.valrinia.POS_local.till.TillActivity;

/**
 * Handles the transition from {@link EntryActivity} to the order screen: the kiosk or the till.
 */
class OrderListActivityTransition {

    Activity activity;

    public OrderListActivityTransition(Activity activity) {
        this.activity = activity;
    }

    public void moveToOrderListActivity() {
        // Only the product kind chooses the screen; the intent carries no extras.
        Class<?> toGo = Product.isKiosk() ? KioskActivity.class : TillActivity.class;

        Intent myIntent = new Intent(activity, toGo);
        activity.startActivity(myIntent);
    }

    /**
     * Hides the soft keyboard, if one is showing.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // With no focused view getCurrentFocus returns null; the exception that follows is
            // swallowed, so the call then does nothing.
            if (imm != null) imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignore) { }
    }
}
