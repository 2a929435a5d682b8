package si.valrinia.POS_local.common.listview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * A list whose rows come from the item's IListViewItemFactory. A tap selects a
 * row (several with multiSelect), a double tap hands the item and its position
 * to onDoubleClick.
 */
public class TaxphoneListViewAdapter<T> extends BaseAdapter {

    /** Positions of the selected rows, in the order they were tapped. */
    public List<Integer> selectedItemIndices = new ArrayList<>();

    private final List<T> items;
    private final Activity activity;
    private final BiConsumer<T, Integer> onDoubleClick;
    private final boolean multiSelect;

    public TaxphoneListViewAdapter(List<T> items, Activity activity, BiConsumer<T, Integer> onDoubleClick, boolean multiSelect) {
        this.items = items;
        this.activity = activity;
        this.onDoubleClick = onDoubleClick;
        this.multiSelect = multiSelect;
    }

    /** Forgets the selection, as when the list is filled anew. */
    public void restart() {
        selectedItemIndices.clear();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = items.get(position);
        IListViewItemFactory<T> factory = new ViewFactoryManager().getFactory((Class<T>) item.getClass(), activity);
        IListViewItem_View<T> row = factory.create(activity, item,
                (r, pos, view) -> {
                    if (onDoubleClick != null) onDoubleClick.accept(r.getItem(), pos);
                },
                (r, pos, view) -> toggle(r, pos));
        View view = row.set(position, convertView, parent);
        if (selectedItemIndices.contains(position)) row.paintPurple();
        else row.paintWhite();
        return view;
    }

    private void toggle(IListViewItem_View<T> row, int position) {
        if (selectedItemIndices.remove(Integer.valueOf(position))) {
            row.paintWhite();
            return;
        }
        if (!multiSelect && !selectedItemIndices.isEmpty()) {
            selectedItemIndices.clear();
            notifyDataSetChanged();
        }
        selectedItemIndices.add(position);
        row.paintPurple();
    }
}
