/*
 * Builds and refreshes the screen that lists Obracun items for a ZObracunActivity. setupGui sets
 * the layout, binds the list to an adapter over the items list, shows the item count and forwards
 * export, print and back clicks to the activity. restartListView replaces the contents of the
 * activity's items list on the UI thread and redraws the list and the counter. setupGui must run
 * first, because restartListView uses the adapter, list and counter views that setupGui assigns.
 */
package si.valrinia.POS_local.obracun;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.listview.TaxphoneListViewAdapter;

class ZObracunActivityView
{
    ZObracunActivity activity;
    /**
     * The list the adapter is built on; it is held by reference, so later changes to it show once
     * the adapter is notified.
     */
    List<Obracun> items;
    Button btnCreate,btnPrint,btnExport;
    ListView lvOrders;
    TaxphoneListViewAdapter adapter;
    TextView orderCounter;

    public ZObracunActivityView(ZObracunActivity activity, List<Obracun> items) {
        this.items = items;
        this.activity = activity;
    }

    void setupGui() {
        activity.setContentView(R.layout.activity_zobracun);

        lvOrders = (ListView) activity.findViewById(R.id.listViewOrders);
        // The adapter gets the items list object itself, so restartListView only has to refill a
        // list and notify the adapter.
        adapter = new TaxphoneListViewAdapter(items, activity, null,false);
        lvOrders.setAdapter(adapter);
        btnExport = (Button)activity.findViewById(R.id.btnExport);

        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onExportButtonClick();
            }
        });

        btnPrint = (Button)activity.findViewById(R.id.btnPrint);

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onPrintButtonClick();
            }
        });

        btnCreate = (Button) activity.findViewById(R.id.btnCreate);
        // The Create button gets an empty listener and is hidden just below, so it has no effect
        // on this screen.
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btnCreate.setVisibility(View.GONE);
        orderCounter = (TextView)activity.findViewById(R.id.orderCounter);
        // A null list shows a count of 0 rather than failing.
        int cnt = items != null ? items.size() : 0 ;
        orderCounter.setText(String.valueOf(cnt));

        activity.findViewById(R.id.exportBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

    }


    void restartListView( final List<Obracun> items) {
        // The work is posted to the UI thread so this method can be called from a background
        // thread; views may only be changed on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.restart();
                // The activity's list is cleared and refilled in place, not replaced, so that any
                // adapter holding the same list object sees the new rows.
                activity.items.clear();
                activity.items.addAll(items);
                adapter.notifyDataSetChanged();
                orderCounter.setText(String.valueOf( activity.items.size()));
                lvOrders.invalidateViews();
                lvOrders.refreshDrawableState();
            }
        });
    }
}
