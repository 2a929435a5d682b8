/*
 * Returns the list-row factory for an item class. OrderViewModel rows come from the export
 * factory. Obracun rows are built by ObracunItemView through its constructor reference, and any
 * other class raises IllegalArgumentException. The casts to IListViewItemFactory<T> are unchecked.
 */
package si.valrinia.POS_local.common.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.export.ExportListViewItem_View_Factory;
import si.valrinia.POS_local.obracun.Obracun;
import si.valrinia.POS_local.obracun.ObracunListAdapter;

public class ViewFactoryManager {
    public <T> IListViewItemFactory<T> getFactory(Class<T> clazz, Context context) {
        if(clazz == OrderViewModel.class)
            return (IListViewItemFactory<T>) new ExportListViewItem_View_Factory();
        // The Z report list (ZObracunActivityView) shows Obracun rows.
        if(clazz == Obracun.class)
            return (IListViewItemFactory<T>) (IListViewItemFactory<Obracun>) ObracunItemView::new;

        throw new IllegalArgumentException("No factory available for class: " + clazz.getName());
    }

    /** A Z report row, drawn and bound as ObracunListAdapter does it; a tap selects it. */
    private static class ObracunItemView implements IListViewItem_View<Obracun> {
        private final Context context;
        private final Obracun item;
        private final TriConsumer<IListViewItem_View<Obracun>, Integer, View> onClick;
        private View row;

        ObracunItemView(Context context, Obracun item, TriConsumer<IListViewItem_View<Obracun>, Integer, View> onDoubleClick,
                        TriConsumer<IListViewItem_View<Obracun>, Integer, View> onClick) {
            this.context = context;
            this.item = item;
            this.onClick = onClick;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View set(int position, View convertView, ViewGroup parent) {
            // Reuses ObracunListAdapter's inflation and binding by giving it a list holding only
            // this item and a no-op callback. Position 0 and view type 0 then address that single
            // item. convertView is not reused, so every call builds a new row.
            ObracunListAdapter rows = new ObracunListAdapter(obracun -> { });
            rows.setItems(Collections.singletonList(item));
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) rows;
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, 0);
            row = holder.itemView;
            // The row goes into an AbsListView, so it needs that class's LayoutParams.
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A tap reports this wrapper, its list position and the row view.
            row.setOnClickListener(v -> onClick.accept(this, position, row));
            return row;
        }

        @Override
        public void paintPurple() {
            // Needs set() to have run first, because row is only assigned there.
            row.setBackground(GGlobals.getPurplebackBlueStroke(context));
        }

        @Override
        public void paintWhite() {
            row.setBackground(GGlobals.getWhiteback(context));
        }

        @Override
        public Obracun getItem() {
            return item;
        }
    }
}
