package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillOrder;

/** Test setup: documents issued from table 1 through the save step (TillFixture's articles). */
public final class Orders {

    private Orders() {
    }

    /** Puts the articles (by barcode; "|" is a separation line) on table 1 and saves them as paid. */
    public static OrderViewModel save(Activity activity, String paymentMethod, String... barcodes) throws Exception {
        return save(activity, null, paymentMethod, barcodes);
    }

    /** As above, issued with the given fiscal identity (e.g. TestIssuing.data()). */
    public static OrderViewModel save(Activity activity, FursFiscalData furs, String paymentMethod, String... barcodes) throws Exception {
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(1);
        cursor.clearOrderList();
        for (String barcode : barcodes) {
            if (barcode.equals("|")) cursor.addArticleOnOrderList(Row.createSeparation());
            else TillOrder.add(cursor, barcode);
        }
        SaveOrderFromCursorOperation save = new SaveOrderFromCursorOperation(activity, null);
        save.setIzstavljalec(GGlobals.vpisaniOperater);
        save.setCursor(cursor);
        save.setOnSuccessMsg("");
        save.SetFursFiscalData(furs);
        HashMap<String, String> extras = new HashMap<>();
        extras.put("paymentMethod", paymentMethod);
        save.Execute(extras, null);
        OrderStore store = OrderStore.Factory.getStore(activity);
        java.util.List<OrderViewModel> all = store.getAllOrders();
        return all.get(all.size() - 1);
    }
}
