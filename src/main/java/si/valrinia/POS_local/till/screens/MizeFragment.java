/*
 * Shows the tables as a four-column grid whose count, labels and colours come from TillTables.
 * onTillDataChanged refreshes the header, re-reads the set of occupied tables and notifies the
 * adapter. The adapter draws each cell from that set, reading the item count of occupied tables
 * from their cursors for a badge. A tap makes the grid position the active table, and a long press
 * opens a dialog. Saving it stores the name and colour through TillTables and refreshes.
 */
package si.valrinia.POS_local.till.screens;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import java.math.BigDecimal;
import java.util.Set;

import si.valrinia.POS_local.common.ColorSwatchGrid;
import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.till.Quantity;
import si.valrinia.POS_local.till.TillBadge;
import si.valrinia.POS_local.till.TillFragment;
import si.valrinia.POS_local.till.TillHeader;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillTables;

/**
 * The tables: a tap opens the table, a long press renames and recolours it. Occupied tables carry their item
 * count.
 */
public class MizeFragment extends TillFragment {

    private TillHeader header;
    private GridView grid;
    /**
     * Null until the first refresh; getView checks for that before drawing badges.
     */
    private Set<Integer> occupied;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#F4F4F7"));
        header = new TillHeader(context, this, "Mize");
        root.addView(header);
        grid = new GridView(context);
        grid.setNumColumns(4);
        // An 8 dp gap in pixels: at density 1.5 it is 12 px.
        int gap = Math.round(8 * getResources().getDisplayMetrics().density);
        grid.setHorizontalSpacing(gap);
        grid.setVerticalSpacing(gap);
        grid.setPadding(gap, gap, gap, gap);
        grid.setAdapter(new Tables());
        // The grid position is used directly as the table index, matching the adapter, which maps
        // positions 0 to count − 1 onto tables.
        grid.setOnItemClickListener((p, v, table, id) -> {
            if (till() != null) till().setActiveTable(table);
        });
        grid.setOnItemLongClickListener((p, v, table, id) -> {
            rename(table);
            return true;
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The first fill runs here, once grid exists; onTillDataChanged returns early while grid
        // is null.
        onTillDataChanged();
        return root;
    }

    @Override
    public void onTillDataChanged() {
        if (grid == null) return;
        header.refresh();
        occupied = TillTables.occupiedTables();
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
    }

    /** Asks for the table's name and colour; the colours of other tables are marked. */
    private void rename(int table) {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(requireContext());
        name.setText(TillTables.label(table));
        name.selectAll();
        box.addView(name);
        // A one-element array so the swatch callback can change the pick; it starts at the table's
        // current colour, with -1 meaning none.
        int[] color = {TillTables.color(table)};
        // No swatch is preselected when the table has no colour; the colours other tables use are
        // passed in to be marked.
        box.addView(ColorSwatchGrid.build(requireContext(), CategoryPalette.swatches(),
                color[0] == -1 ? null : TillTables.colorHex(table), TillTables.colorsInUseElsewhere(table),
                hex -> color[0] = Color.parseColor(hex)));
        new AlertDialog.Builder(requireContext())
                .setTitle("Ime mize")
                .setView(box)
                .setPositiveButton("Shrani", (d, w) -> {
                    // The name is stored trimmed, and the colour is unchanged unless a swatch was
                    // tapped.
                    TillTables.rename(table, name.getText().toString().trim(), color[0]);
                    onTillDataChanged();
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /** Item count of an occupied table; 0 when it can't be read. */
    private BigDecimal quantityOn(int table) {
        // Any failure while reading the cursor or totalling gives zero, so the badge still draws.
        try {
            return TillOrder.totalQuantity(till().getCursor(table));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Each position is a table index, and getItem returns that index itself.
     */
    private final class Tables extends BaseAdapter {
        @Override public int getCount() { return TillTables.count(); }
        @Override public Object getItem(int position) { return position; }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int table, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            FrameLayout cell = new FrameLayout(context);
            int color = TillTables.color(table);
            // A colour of -1 means none, and the cell is white.
            int fill = color == -1 ? Color.WHITE : color;
            TextView name = new TextView(context);
            name.setText(TillTables.label(table));
            name.setGravity(Gravity.CENTER);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Light fills (luminance above 0.5) get dark text, dark fills white.
            name.setTextColor(ColorUtils.calculateLuminance(fill) > 0.5 ? Color.parseColor("#13182F") : Color.WHITE);
            name.setBackgroundColor(fill);
            name.setMinHeight(Math.round(72 * density));
            // The current table is drawn in bold.
            if (table == GPersistentCurrentTable.Get()) name.setTypeface(null, android.graphics.Typeface.BOLD);
            cell.addView(name, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // The badge needs till(), since quantityOn reads the table's cursor through it.
            if (occupied != null && occupied.contains(table) && till() != null) {
                TextView badge = TillBadge.circle(context, Quantity.shown(quantityOn(table)));
                // The badge is a 28 dp square pinned to the top-right corner.
                int side = Math.round(28 * density);
                cell.addView(badge, new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.END));
            }
            return cell;
        }
    }
}
