package si.valrinia.POS_local.common.listview;

import android.content.Context;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.export.ExportListViewItem_View_Factory;

public class ViewFactoryManager {
    public <T> IListViewItemFactory<T> getFactory(Class<T> clazz, Context context) {
        // The class must match exactly; subclasses of OrderViewModel fall through to the
        // exception.
        if(clazz == OrderViewModel.class)
            return (IListViewItemFactory<T>) new ExportListViewItem_View_Factory();

        // Every other class fails here rather than returning null.
        throw new IllegalArgumentException("No factory available for class: " + clazz.getName());
    }

}
