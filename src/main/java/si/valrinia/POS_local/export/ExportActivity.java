/*
 * Screen listing all stored orders, from which the user selects rows to export, print or delete.
 * onCreate loads the orders and hands the same list object to the view, whose adapter records the
 * selected row indices. Each action maps those indices back to orders. After an export or delete,
 * the view refills that shared list in place from the store, so the indices keep referring to it.
 */
package si.valrinia.POS_local.export;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.order_finishing.FinishingProcedureFactory;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;

public class ExportActivity extends AppCompatActivity {
    ExportActivityView eaview;
    List<OrderViewModel> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        items = getOvms();
        eaview = new ExportActivityView(this, items);
        eaview.setupGui();
    }

    private List<OrderViewModel> getOvms(){
        OrderStore store = OrderStore.Factory.getStore(getApplicationContext());
        List<OrderViewModel> rval = store.getAllOrders();
        // Reversed in place, so rows appear in the opposite order to getAllOrders().
        Collections.reverse(rval);
        return rval;
    }

    private List<OrderViewModel> selectedOrders() {
        // A sorted copy, so the result follows list order whatever order rows were selected in.
        // Indices past the end of the list are skipped.
        var indices = new ArrayList<Integer>(eaview.adapter.selectedItemIndices);
        Collections.sort(indices);

        var result = new ArrayList<OrderViewModel>();
        for (int index : indices) {
            if (index < items.size())
                result.add(items.get(index));
        }
        return result;
    }

    public void onExportButtonClick() {
        if (eaview.adapter.selectedItemIndices.size() == 0)
            return;
        // Export is refused if any selected order is already exported, so a mixed selection
        // exports nothing.
        if(aliSoIzbranaNeizvozena()) {
            ApplicationStatusDisplayer.displayError(this, "Ne morem izvoziti že izvoženih naročil. Izberite zgolj neizvožena!");
            return;
        }

        //pack selected orders and run the exporting operation
        IFinishingOperation op = new FinishingProcedureFactory().narociloExportingActivity(this, selectedOrders(), () -> {
            // Reloads the list from the store whenever the export operation invokes this callback.
            eaview.restartListView(getOvms());
        });
        try {
            // Called with an empty parameter map and null. A thrown exception is printed, and its
            // message is shown as an error.
            op.Execute(new HashMap<>(), null);
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationStatusDisplayer.displayError(this, "Izvoz ni uspel: " + e.getMessage());
        }
    }

    public void onPrintButtonClick() {
        NarociloPrint.print(this, selectedOrders());
    }

    public void onUnsaveOrder(OrderViewModel vm, int position) {
        RestoreToTill.restore(this, vm);
    }

    public void onDeleteButtonClick(){
        if(eaview.adapter.selectedItemIndices.size() == 0)
            return;

        //get item indices -> get items -> delete in store
        Callable<Object> delete = new Callable<>(){
            @Override public Object call() throws Exception {
                // Indices are read when the user confirms. All ids are gathered before any
                // deletion, then the list is reloaded from the store.
                List<Integer> idxs = eaview.adapter.selectedItemIndices;
                OrderStore store = OrderStore.Factory.getStore(getApplicationContext());
                var ids = new ArrayList<Integer>();
                for (int idx : idxs) {
                    if (idx < items.size())
                        ids.add(items.get(idx).getId());
                }
                for(Integer id : ids)
                    store.deleteOrder(id);
                eaview.restartListView(getOvms());
                return 0;
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("Ste prepričani, da želite izbrisati naročila? (Izvožena naročila se v oblaku ne bodo izbrisala)");
        // Deletion runs only on the positive button, and the dialog is dismissed even if it
        // throws. Exported status is not checked here, so exported orders are deleted locally too.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "DA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    delete.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns true as soon as one selected order is exported, and false for an empty selection.
     */
    private boolean aliSoIzbranaNeizvozena(){
        var orders = selectedOrders();
        for(var o : orders)
            if(o.getExported())
                return true;
        return false;
    }
}
