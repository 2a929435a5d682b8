/*
 * Contract for the view that draws order lines from an ITableCursor, reports selection to an
 * ItemSelectedListener and can restore a saved list position.
 */
package si.valrinia.POS_local.orders_full.orders_activity.ol_renderers;

import android.widget.LinearLayout;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/** Draws a table's order lines and tracks the selected line (1-based). */
public interface IOrderListRenderer {
    void renderOrderListTable(LinearLayout themeRoot, ITableCursor tc, ItemSelectedListener lstnr,
                              int savedLVFirstVisibleIndex, int savedLVTopOffset);
    void onOrderListTableRowSelected();
    int getSelectedOrderIndex();
    void selectRowZeroTable();
    Integer[] getOrderIndicesArray();
}
