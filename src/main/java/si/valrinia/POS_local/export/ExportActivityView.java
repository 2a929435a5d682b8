/*
 * Binds the export screen's widgets to the owning activity and keeps the order list and counter in
 * step with it. setupGui must run after the activity's setContentView, because every widget is
 * looked up by id. restartListView later swaps the list contents on the UI thread.
 */
package si.valrinia.POS_local.export;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.listview.TaxphoneListViewAdapter;

class ExportActivityView{
    ExportActivity activity;
    /**
     * This is the same list object the activity holds, so refilling it here also changes what the
     * selection indices refer to.
     */
    List<OrderViewModel> items;
    ListView lvOrders;
    Button btnExport, btnDelete;
    TextView orderCounter;
    TaxphoneListViewAdapter adapter;
    Button btnPrint;

    public ExportActivityView(ExportActivity ea, List<OrderViewModel> items){
        this.items = items;
        this.activity =ea;
    }

    void setupGui(){
        lvOrders = activity.findViewById(R.id.listViewOrders);
        adapter = new TaxphoneListViewAdapter<OrderViewModel>(items, activity, (ovm, pos) -> {
			activity.onUnsaveOrder(ovm, pos);
		}, true);
        lvOrders.setAdapter(adapter);
        btnExport = activity.findViewById(R.id.btnExport);

        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onExportButtonClick();
            }
        });

        btnPrint = activity.findViewById(R.id.btnPrint);
        // Print is shown and wired only when Product.isBirobox() holds. Otherwise the button keeps
        // its layout visibility and gets no listener.
        if (Product.isBirobox()) {
            btnPrint.setVisibility(View.VISIBLE);
            btnPrint.setOnClickListener(v -> activity.onPrintButtonClick());
        }

        btnDelete = activity.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onDeleteButtonClick();
            }
        });

        orderCounter = activity.findViewById(R.id.orderCounter);
        int parkedOrdersCount = items == null ? 0 : items.size();
        orderCounter.setText(String.valueOf(parkedOrdersCount));

        activity.findViewById(R.id.exportBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    void restartListView(List<OrderViewModel> items){
        // Posted to the UI thread so the method can be called from any thread, since every view
        // update below must run there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.restart();
                // Cleared and refilled in place rather than replaced, which keeps the reference
                // shared with the activity. The counter then shows the new size, and a null list
                // earlier showed 0.
                ExportActivityView.this.items.clear();
                ExportActivityView.this.items.addAll(items);
                adapter.notifyDataSetChanged();
                orderCounter.setText(String.valueOf(ExportActivityView.this.items.size()));
                lvOrders.invalidateViews();
                lvOrders.refreshDrawableState();
            }
        });

    }
}
