/*
 * Builds the tables page: one Table entry for each index from zero up to DataFactory.tableCount(),
 * each with white and black colour strings and the index as its text fields, then hands the list
 * to TablesFragment.newInstance.
 */
package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.common.elements_fragment.DataFactory;
import si.valrinia.POS_local.common.elements_fragment.TablesFragment;
import si.valrinia.POS_local.common.elements_fragment.pojos.ColorCombination;
import si.valrinia.POS_local.common.elements_fragment.pojos.Table;

/** The tables page: one button per table, named by its number, with the order status footer. */
public class TablesFragmentFactory {

    public Fragment prepareTablesFragment() {
        ArrayList<Table> tables = new ArrayList<>();
        // tableCount() is called again on every pass; a count of 3 gives tables 0, 1 and 2, and a
        // count of zero gives an empty list.
        for (int i = 0; i < DataFactory.tableCount(); i++) {
            tables.add(new Table("#FFFFFF", String.valueOf(i), "#000000", String.valueOf(i), String.valueOf(i), String.valueOf(i), null));
        }
        // An empty Integer-to-ColorCombination map is passed, so no table starts with a colour
        // combination of its own.
        return TablesFragment.newInstance(tables, 0, "Mize", new HashMap<Integer, ColorCombination>(), 0, true, 15, false, "");
    }
}
