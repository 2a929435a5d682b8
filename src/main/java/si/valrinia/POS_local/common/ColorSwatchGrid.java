package si.valrinia.POS_local.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.GridLayout;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;

/**
 * The swatch grid of the tile color picker: a four-column grid of circles, one per color, the
 * selected one drawn with an outline, the ones another category already uses carrying a dark dot.
 */

public final class ColorSwatchGrid {

    public interface OnColorPicked {
        void onColorPicked(String name);
    }

    private static final int COLUMNS = 4;

    private static final int INK  = Color.parseColor("#13182F");
    private static final int EDGE = Color.parseColor("#CBD0DE");

    private ColorSwatchGrid() {}

    /**
     * Build a grid.
     *
     * @param names          the colors to show, in the order to draw them
     * @param selected       the color currently chosen, may be null
     * @param takenByOther   the uppercase names of colors already used by categories other than the
     *                       one being edited, may be null
     * @param onColorPicked  called with the name of the color just chosen
     */
    public static View build(Context context, String[] names, String selected, Set<String> takenByOther,
                             OnColorPicked onColorPicked) {
        // Null is treated as no colors taken.
        final Set<String> taken = takenByOther == null ? Collections.<String>emptySet() : takenByOther;
        final View[] swatches = new View[names.length];
        // A one-element array so the click listeners can update the current choice.
        final String[] chosen = {selected == null ? "" : selected};

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        grid.setPadding(0, dp(context, 6), 0, dp(context, 6));

        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            View swatch = new View(context);
            swatch.setContentDescription("Barva " + name);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dp(context, 48);
            params.height = dp(context, 48);
            params.setMargins(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
            swatch.setLayoutParams(params);
            // A click redraws every swatch so the outline moves from the old choice to the new
            // one, then reports the name.
            swatch.setOnClickListener(v -> {
                chosen[0] = name;
                draw(context, swatches, names, name, taken);
                onColorPicked.onColorPicked(name);
            });
            swatches[i] = swatch;
            grid.addView(swatch);
        }

        draw(context, swatches, names, chosen[0], taken);
        return grid;
    }

    /**
     * A flat circle in the given color.
     */
    public static GradientDrawable dot(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Selection is matched ignoring case. Taken names are upper-cased with Locale.ROOT before
     * lookup, so the set must hold uppercase names.
     */
    private static void draw(Context context, View[] swatches, String[] names, String selected, Set<String> taken) {
        for (int i = 0; i < swatches.length; i++) {
            String name = names[i];
            swatches[i].setBackground(swatch(context, name,
                    name.equalsIgnoreCase(selected),
                    taken.contains(names[i].toUpperCase(Locale.ROOT))));
        }
    }

    private static Drawable swatch(Context context, String name, boolean selected, boolean taken) {
        GradientDrawable circle = dot(CategoryPalette.tint(name));
        if (selected) {
            circle.setStroke(dp(context, 3), INK);
        } else {
            // Unselected swatches get a 1 px edge, in raw pixels rather than dp.
            circle.setStroke(1, EDGE);
        }
        if (!taken) {
            return circle;
        }
        // The dark dot an already used color carries, inset to sit in the middle.
        LayerDrawable layered = new LayerDrawable(new Drawable[]{circle, dot(INK)});
        // A 48 dp swatch inset by 19 dp on every side leaves a 10 dp dot in the centre.
        int inset = dp(context, 19);
        layered.setLayerInset(1, inset, inset, inset, inset);
        return layered;
    }

    private static int dp(Context context, int value) {
        // Rounded, not truncated: at density 1.5, 19 dp is 28.5 px and becomes 29.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
