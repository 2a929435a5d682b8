/*
 * Lays out one equal-width item per screen in the given list. Each item is an icon above a label
 * and reports its screen to the listener when tapped. Items are kept in a map by screen so that
 * setSelected can restyle them. The constructor calls setSelected once with the starting screen.
 * Selecting an item sets its selected state, changes its background and darkens its label, while
 * the other items go back to white with grey labels.
 */
package si.valrinia.POS_local.till;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The till's bottom navigation: one item (icon and label) per visible screen. */
public class TillNavBar extends LinearLayout {

    /**
     * Receives the screen of the tapped item.
     */
    public interface OnScreenSelected {
        void onTillScreenSelected(TillScreen screen);
    }

    private static final int SELECTED = Color.parseColor("#E8EBFD");
    private static final int INK = Color.parseColor("#13182F");
    private static final int GREY = Color.parseColor("#8A8FA8");

    /**
     * Keyed by screen. If a screen is listed twice, both items are shown, but only the later one
     * is restyled by setSelected.
     */
    private final Map<TillScreen, LinearLayout> items = new HashMap<>();

    public TillNavBar(Context context, List<TillScreen> visible, TillScreen selected, OnScreenSelected listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        // 6 dp of vertical padding, converted to pixels for this screen.
        int pad = Math.round(6 * context.getResources().getDisplayMetrics().density);
        for (TillScreen screen : visible) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, pad, 0, pad);
            ImageView icon = new ImageView(context);
            icon.setImageResource(screen.iconRes());
            // The icon is 24 dp square.
            int side = Math.round(24 * context.getResources().getDisplayMetrics().density);
            item.addView(icon, new LayoutParams(side, side));
            TextView label = new TextView(context);
            label.setText(screen.label());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            label.setGravity(Gravity.CENTER);
            // The label is added after the icon, so it is child 1; setSelected depends on that
            // index.
            item.addView(label);
            item.setOnClickListener(v -> listener.onTillScreenSelected(screen));
            items.put(screen, item);
            // Zero width with weight 1 gives every item an equal share of the bar.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setSelected(selected);
    }

    /** Highlights the given screen's item. */
    public void setSelected(TillScreen selected) {
        for (Map.Entry<TillScreen, LinearLayout> e : items.entrySet()) {
            // Screens are compared by identity. A null screen, or one not in the bar, leaves every
            // item unhighlighted.
            boolean on = e.getKey() == selected;
            e.getValue().setSelected(on);
            // The label colour is set through child 1, which only works while the icon stays child
            // 0 and the label child 1.
            e.getValue().setBackgroundColor(on ? SELECTED : Color.WHITE);
            ((TextView) e.getValue().getChildAt(1)).setTextColor(on ? INK : GREY);
        }
    }
}
