/*
 * Checks the table's order list before the chain goes on and stops it with a warning when the list
 * is empty. The cursor must be given through setCursor before Execute runs.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/**
 * Stops the chain with a message when the table's order list is empty.
 */
public class EmptyCursorGuard extends FinishingOperationBase implements IFinishingOperation {

    private ITableCursor cursor;

    public EmptyCursorGuard(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    /**
     * Must be called before Execute, which reads the list through this cursor.
     */
    public void setCursor(ITableCursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        if (cursor.getOrderList().isEmpty()) {
            Utility.showWarningDialog(activity, "Seznam je prazen.");
            return;
        }
        // Runs only when the list has at least one line.
        next.Execute(extras, order);
    }
}
