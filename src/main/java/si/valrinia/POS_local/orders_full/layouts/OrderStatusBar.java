/*
 * Assembles a status bar for the current table. The left side shows the table's name, and the
 * right side shows the order total in euros and the number of order lines. The table index comes
 * from persisted state, the figures come from a table cursor, and the name comes from the stored
 * table parameters.
 */
package si.valrinia.POS_local.orders_full.layouts;

import android.content.Context;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.PersistentTableIdxToTableParams;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

public class OrderStatusBar
{ //two layouts(left and right) embed into linearlayout
    public OrderStatusBar()
    {
    }//end constructor

    /**
     * Delegates with a null cursor, so a new cursor is created from the global factory.
     */
    public HorizontalStatusBar create(Context context, int weight) throws Exception {
        return create(context, weight, null);
    }

    public HorizontalStatusBar create(Context context, int weight, ITableCursor cursor) throws Exception {
        int currentTableIdx = GPersistentCurrentTable.Get();
        ITableCursor tableCursor = cursor != null ? cursor : GGlobals.tableCursorFactoryCreate();

        int totalArticlesInTable = 0;
        double tableValue = 0;
        // If loading fails, the bar still renders with whatever was read before the failure,
        // otherwise 0 items and 0.00 €.
        try {
            // This counts list entries, not article quantities.
            totalArticlesInTable = tableCursor.getOrderList().size();
            tableValue = tableCursor.getSumOfArticlesOnOrderList().doubleValue();
        } catch (Exception e) {
            // Status bar stays renderable even if data loading fails
        }
        String tableName = ""+currentTableIdx;
        String basicTableName = "Seznam "+currentTableIdx;
        PersistentTableIdxToTableParams tableIdxParams=new PersistentTableIdxToTableParams();
        // Without a stored entry for index 3, the left side shows "3" over "Seznam 3"; with one,
        // both lines show its name.
        if(tableIdxParams.Contains(""+currentTableIdx)){tableName=tableIdxParams.Get(""+currentTableIdx).getName();}
        if(tableIdxParams.Contains(""+currentTableIdx)){basicTableName=tableIdxParams.Get(""+currentTableIdx).getName();}

        HorizontalStatusBar HStatusBar=new HorizontalStatusBar(context,weight)
                .setLeftViewDefault(tableName,basicTableName,false)
                .setRightViewDefault(String.format("%.2f", tableValue)+" €",totalArticlesInTable+" izdelkov")
                .createView();

        return HStatusBar;
    }//end create
}
