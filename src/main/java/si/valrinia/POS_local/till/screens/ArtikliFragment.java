/*
 * Builds the article touchscreen in code: a header, a horizontally scrolling strip of category
 * chips, and a grid of tiles for the chosen category. onTillDataChanged is the one refresh path.
 * It re-reads the visible categories and keeps the chosen one by name, falling back to the first.
 * It then redraws the strip and reloads both the tiles and the ordered quantities from the current
 * cursor before notifying the grid. The Tiles adapter reads the shared tiles list and ordered map,
 * so both must be refilled before that notification. A chip tap changes the chosen name and reruns
 * the refresh, a tile tap adds the article, and a long press asks for its quantity.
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.elements_fragment.DataFactory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.till.Quantity;
import si.valrinia.POS_local.till.TillBadge;
import si.valrinia.POS_local.till.TillCatalogue;
import si.valrinia.POS_local.till.TillFragment;
import si.valrinia.POS_local.till.TillHeader;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillSettings;
import si.valrinia.POS_local.till.TillTick;

/**
 * The touchscreen: a strip of categories over the tiles of the chosen one. A tap adds the
 * article, a long press asks for its quantity.
 */
public class ArtikliFragment extends TillFragment {

    /**
     * Dark text colour, used on chips whose fill is light and on tiles that are not missing.
     */
    private static final int INK = Color.parseColor("#13182F");

    private TillHeader header;
    private LinearLayout strip;
    private GridView grid;
    /**
     * Backing list of the Tiles adapter; grid click positions index straight into it, so it is
     * cleared and refilled in place on each refresh.
     */
    private final List<SifrantTile> tiles = new ArrayList<>();
    /**
     * Quantities on the open order, keyed by the code form TillCatalogue.sifraOf returns; replaced
     * on each refresh and read by getView to decide the badge.
     */
    private HashMap<String, BigDecimal> ordered = new HashMap<>();
    /**
     * Name of the selected category, compared with equals; null before the first refresh or when
     * no category is visible.
     */
    private String chosenCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#F4F4F7"));
        header = new TillHeader(context, this, "Artikli");
        root.addView(header);

        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setId(R.id.till_no_swipe);
        strip = new LinearLayout(context);
        // Vertical, because drawStrip stacks one horizontal LinearLayout per category row inside
        // it.
        strip.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(strip);
        root.addView(scroller);

        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(120));
        int gap = dp(6);
        grid.setHorizontalSpacing(gap);
        grid.setVerticalSpacing(gap);
        grid.setPadding(gap, gap, gap, gap);
        grid.setAdapter(new Tiles());
        // A tap passes the tile's raw code, while the long press below first runs it through
        // TillCatalogue.sifraOf.
        grid.setOnItemClickListener((p, v, position, id) -> addArticle(tiles.get(position).getCode()));
        grid.setOnItemLongClickListener((p, v, position, id) -> {
            SifrantTile tile = tiles.get(position);
            askQuantity(TillCatalogue.sifraOf(tile.getCode()), label(tile));
            return true;
        });
        // Height 0 with weight 1 lets the grid take all the height left under the header and the
        // strip.
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The first fill runs only here, once grid exists; earlier calls return at the null check.
        onTillDataChanged();
        return root;
    }

    @Override
    public void onTillDataChanged() {
        if (grid == null) return;
        header.refresh();
        List<SifrantCategory> categories = DataFactory.visibleItemTypes();
        SifrantCategory chosen = null;
        // Matching by name keeps the selection across refreshes even when new category objects are
        // returned; if two share a name, the later one wins.
        for (SifrantCategory c : categories) if (c.getName().equals(chosenCategory)) chosen = c;
        // With the old name gone, the first category is chosen; with no categories, chosen stays
        // null, chosenCategory becomes null and the grid empties.
        if (chosen == null && !categories.isEmpty()) chosen = categories.get(0);
        chosenCategory = chosen == null ? null : chosen.getName();
        drawStrip(categories);
        tiles.clear();
        if (chosen != null) tiles.addAll(DataFactory.visibleTiles(chosen));
        ordered = TillOrder.quantitiesByCode(cursor());
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
    }

    /** One chip per category, spread over {@link TillSettings#categoryRows()} rows. */
    private void drawStrip(List<SifrantCategory> categories) {
        strip.removeAllViews();
        int rows = TillSettings.categoryRows();
        LinearLayout[] lines = new LinearLayout[rows];
        for (int r = 0; r < rows; r++) {
            lines[r] = new LinearLayout(requireContext());
            strip.addView(lines[r]);
        }
        // Ceiling division: 7 categories over 3 rows gives (7 + 2) / 3 = 3, so the rows hold 3, 3
        // and 1 chips; i / perRow then stays below rows.
        int perRow = (categories.size() + rows - 1) / rows;
        for (int i = 0; i < categories.size(); i++) {
            SifrantCategory category = categories.get(i);
            boolean on = category.getName().equals(chosenCategory);
            int color = colorOf(category.getColor());
            TextView chip = new TextView(requireContext());
            chip.setText(category.getName());
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(16), dp(10), dp(16), dp(10));
            // The selected chip shows the full colour; the others are blended 80 % toward white.
            int fill = on ? color : ColorUtils.blendARGB(color, Color.WHITE, 0.8f);
            chip.setBackgroundColor(fill);
            // Fills with luminance above 0.5 get dark text, darker fills get white.
            chip.setTextColor(ColorUtils.calculateLuminance(fill) > 0.5 ? INK : Color.WHITE);
            chip.setOnClickListener(v -> {
                chosenCategory = category.getName();
                onTillDataChanged();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            // perRow is 0 only when there are no categories, and then the loop body never runs.
            lines[perRow == 0 ? 0 : i / perRow].addView(chip, lp);
        }
    }

    /**
     * Parses the category's colour string; a value Color.parseColor rejects, or a null one failing
     * at trim, falls back to a fixed blue.
     */
    private static int colorOf(String raw) {
        try {
            return Color.parseColor(raw.trim());
        } catch (RuntimeException e) {
            return Color.parseColor("#10279E");
        }
    }

    /**
     * A null or blank label falls back to the tile's code; otherwise the label is shown trimmed.
     */
    private static String label(SifrantTile tile) {
        return tile.getLabel() == null || tile.getLabel().trim().isEmpty() ? tile.getCode() : tile.getLabel().trim();
    }

    /**
     * Converts dp to pixels with rounding: at density 2.0, dp(6) is 12 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a fresh cell on every call instead of reusing convertView; missing tiles are greyed
     * and reported as disabled.
     */
    private final class Tiles extends BaseAdapter {
        @Override public int getCount() { return tiles.size(); }
        @Override public Object getItem(int position) { return tiles.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public boolean isEnabled(int position) { return !tiles.get(position).isMissing(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SifrantTile tile = tiles.get(position);
            Context context = parent.getContext();
            FrameLayout cell = new FrameLayout(context);
            TextView name = new TextView(context);
            name.setText(label(tile));
            name.setGravity(Gravity.CENTER);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            name.setMinHeight(dp(80));
            name.setPadding(dp(6), dp(6), dp(6), dp(6));
            name.setBackgroundColor(tile.isMissing() ? Color.parseColor("#E0E0E0") : Color.WHITE);
            name.setTextColor(tile.isMissing() ? Color.parseColor("#8A8FA8") : INK);
            cell.addView(name, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // The key is normalised like the ones in ordered: a null code becomes empty, it is
            // trimmed, then passed through sifraOf.
            BigDecimal quantity = ordered.get(TillCatalogue.sifraOf(tile.getCode() == null ? "" : tile.getCode().trim()));
            // Only a positive ordered quantity adds the top-right pill and the corner tick; zero
            // or negative leaves the tile plain.
            if (quantity != null && quantity.signum() > 0) {
                cell.addView(TillBadge.pill(context, Quantity.shown(quantity), 24),
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(24), Gravity.TOP | Gravity.END));
                cell.addView(TillTick.corner(context));
            }
            return cell;
        }
    }
}
