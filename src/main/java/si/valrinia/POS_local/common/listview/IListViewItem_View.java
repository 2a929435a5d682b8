package si.valrinia.POS_local.common.listview;

import android.view.View;
import android.view.ViewGroup;

/** The row of one item in a TaxphoneListViewAdapter list. */
public interface IListViewItem_View<T> {
    View set(int position, View convertView, ViewGroup parent);

    /** Marks the row as selected. */
    void paintPurple();

    /** Marks the row as not selected. */
    void paintWhite();

    T getItem();
}
