/*
 * Lets a generic list build rows for orders: each create call makes an ExportListViewItem_View for
 * one OrderViewModel and passes on the double-click and click handlers that the list supplies.
 */
package si.valrinia.POS_local.export;

import android.content.Context;
import android.view.View;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.listview.IListViewItemFactory;
import si.valrinia.POS_local.common.listview.IListViewItem_View;
import si.valrinia.POS_local.common.listview.TriConsumer;

/** Makes the saved-list row of an order. */
public class ExportListViewItem_View_Factory implements IListViewItemFactory<OrderViewModel> {

    @Override
    public IListViewItem_View<OrderViewModel> create(Context context, OrderViewModel item,
                                                     TriConsumer<IListViewItem_View<OrderViewModel>, Integer, View> onDoubleClick,
                                                     TriConsumer<IListViewItem_View<OrderViewModel>, Integer, View> onClick) {
        // Makes a new view on every call; the factory keeps no state, so one instance can serve
        // the whole list.
        return new ExportListViewItem_View(context, item, onDoubleClick, onClick);
    }
}
