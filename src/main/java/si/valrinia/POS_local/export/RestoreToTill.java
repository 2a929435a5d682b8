/*
 * Copies a saved order's original articles and partner into the till's current table cursor, then
 * opens the till on its list view and closes the calling screen. It refuses with a toast when the
 * cursor already holds articles, so an order in progress is not mixed with the restored one. Any
 * exception during the copy is shown as a toast instead of propagating.
 */
package si.valrinia.POS_local.export;

import android.app.Activity;
import android.widget.Toast;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillActivity;

/** Restores a saved Naročilo back onto the till as the current order. */
final class RestoreToTill {
    private RestoreToTill() {}

    static void restore(Activity activity, OrderViewModel model) {
        try {
            ITableCursor tableCursor = GGlobals.tableCursorFactoryCreate();
            // A null order list counts as empty here, so restoring proceeds.
            if (tableCursor.getOrderList() != null && !tableCursor.getOrderList().isEmpty()) {
                Toast.makeText(activity,
                        "Seznam v obravnavi mora biti prazen če " +
                                "želite obnoviti izbrani shranjen seznam.",
                        Toast.LENGTH_LONG).show();
                return;
            }

            for (Row article : model.getOriginalOrderList())
                tableCursor.addArticleOnOrderList(article);
            // Articles are added one by one and flushed once after the loop, before the partner is
            // set.
            tableCursor.flush();
            Partner partner = model.getOriginalPartner();
            tableCursor.setPartner(partner);
            // The global buyer name falls back to an empty string when there is no partner or the
            // partner has no name, and buyerSetIndex is reset to -1.
            GGlobals.buyerName = partner == null || partner.getName() == null
                    ? "" : partner.getName();
            GGlobals.buyerSetIndex = -1;

            activity.startActivity(TillActivity.openOnSeznam(activity));
            // The caller is finished, so going back from the till does not land on the screen the
            // order was restored from.
            activity.finish();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
