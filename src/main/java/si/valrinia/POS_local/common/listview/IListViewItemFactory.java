package si.valrinia.POS_local.common.listview;

import android.content.Context;
import android.view.View;

/** Makes the row of an item; the callbacks get the row, its position and its view. */
public interface IListViewItemFactory<T> {
    IListViewItem_View<T> create(Context context, T item,
                                 TriConsumer<IListViewItem_View<T>, Integer, View> onDoubleClick,
                                 TriConsumer<IListViewItem_View<T>, Integer, View> onClick);
}
