/*
 * Renders the order rows from a table cursor into a ListView placed in a given LinearLayout and
 * reports which row is selected. The first render, or a render into a different layout, builds a
 * new ListView and OrderListAdapter, carries over the old selected index and restores the saved
 * scroll position. Later renders into the same layout only swap the adapter's rows. The quantity
 * minus and plus callbacks are passed straight to the adapter. The selection methods read the
 * adapter, so they need at least one earlier render.
 */
package si.valrinia.POS_local.orders_full.orders_activity.ol_renderers.newrenderer;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.orders_full.orders_activity.ol_renderers.IOrderListRenderer;
import si.valrinia.POS_local.orders_full.orders_activity.ol_renderers.ItemSelectedListener;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class NewOrderListRenderer implements IOrderListRenderer {
    static final String TAG = "OrderListRenderer";

    ListView listView;
    OrderListAdapter adapter;

    Context context;

    OnKolicinaButtonClicked kolMinusCalback, kolPlusCallback;

    public NewOrderListRenderer(Context context, OnKolicinaButtonClicked kolMinusCalback, OnKolicinaButtonClicked kolPlusCallback){

        // The context is needed later to create the ListView and the adapter, so it is rejected up
        // front.
        if(context == null) throw new IllegalArgumentException("context must not be null");

        this.context = context;

        this.kolMinusCalback = kolMinusCalback;
        this.kolPlusCallback = kolPlusCallback;
    }

    @Override
    public void renderOrderListTable(LinearLayout themeRoot, ITableCursor tc,ItemSelectedListener lstnr, int savedLVFirstVisibleIndex, int savedLVTopOffset) {
        // Yields null when the cursor is null.
        ArrayList<Row> orderListRows = getRowsFromCursor(tc);

        // Reuse the existing list only while it is still attached to this layout
        if (adapter != null && listView != null && listView.getParent() == themeRoot) {
            adapter.updateItems(orderListRows);
            return;
        }

        // Read before the adapter is replaced, so a rebuilt list keeps the row that was selected
        // in the old adapter; it starts at 0 when there was none.
        int initSelectedItemIdx = getCurrentSelection();

        ListView listView = createListView();
        // Attaching to themeRoot is what lets the getParent check on a later render take the fast
        // update path.
        themeRoot.addView(listView);

        this.listView = listView;

        OrderListAdapter orderListAdapter = createOrderListAdapter(orderListRows, initSelectedItemIdx);

        this.adapter = orderListAdapter;
        this.listView.setAdapter(orderListAdapter);
        // The saved scroll position is applied only when the list is rebuilt; the update path
        // keeps the list's current scroll.
        this.listView.setSelectionFromTop(savedLVFirstVisibleIndex, savedLVTopOffset);
    }

    private ArrayList<Row> getRowsFromCursor(ITableCursor tc) {
        return tc != null ? tc.getOrderList() : null;
    }

    private int getCurrentSelection() {
        return adapter != null ? adapter.currentSelectedItemIndex : 0;
    }

    private OrderListAdapter createOrderListAdapter(ArrayList<Row> orderListRows, int initSelectedItemIdx) {
        return new OrderListAdapter(orderListRows, context, kolMinusCalback, kolPlusCallback, new ItemSelectedListener(){
            public void onItemSelected() {
                NewOrderListRenderer.this.onOrderListTableRowSelected();
            }
        }, initSelectedItemIdx);
    }

    private ListView createListView() {
        ListView lv = new ListView(context);
        LinearLayout.LayoutParams lp24 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins are given in pixels, not density-independent units.
        lp24.setMargins(20, 5, 20, 5);
        lv.setLayoutParams(lp24);

        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setBackgroundColor(GGlobals.NEARLYWHITE);

        return lv;
    }

    @Override
    public void onOrderListTableRowSelected(){

    }
    @Override
    public int getSelectedOrderIndex(){

        // Converts the adapter's 0-based index to a 1-based one: a selected index of 0 returns 1.
        return adapter.currentSelectedItemIndex + 1;
    }

    @Override
    public void selectRowZeroTable() {

        // Only the index changes; the highlight moves when the list next calls getView for the
        // rows.
        adapter.currentSelectedItemIndex = 0;
    }
    @Override
    public Integer[] getOrderIndicesArray(){

        // A one-element array holding the same 1-based index as getSelectedOrderIndex.
        return new Integer[]{ adapter.currentSelectedItemIndex + 1 };
    }
}
