/*
 * Builds one grid cell in code: a FrameLayout sized as an equal-width slot of a horizontal row, a
 * centred label with the table's name and colours, and an empty layer on top that callers fill
 * with badges through getOverlayLayout. Colour strings that fail to parse fall back to a white
 * background and black text.
 */
package si.valrinia.POS_local.common.elements_fragment.pojos;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The button of a Table in a grid row: its name, with an overlay layer for badges on top. */
public class TableButton extends FrameLayout {

    private final TextView label;
    private final FrameLayout overlay;

    public TableButton(Context context, Table table, int heightPx, int marginPx, int fontSize) {
        super(context);
        // Width 0 with weight 1 shares the row equally. With heightPx 100 and marginPx 10, the
        // cell is 90 tall with 5 above and below, filling 100; an odd margin such as 9 gives 91
        // plus 4 and 4, so 99.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, heightPx - marginPx, 1f);
        lp.setMargins(marginPx / 2, marginPx / 2, marginPx / 2, marginPx / 2);
        setLayoutParams(lp);
        setBackgroundColor(parse(table.getBgColor(), Color.WHITE));

        label = new TextView(context);
        label.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER);
        label.setText(table.getName());
        label.setTextColor(parse(table.getTextColor(), Color.BLACK));
        // A size of 0 or less keeps the TextView's default; setTextSize takes sp.
        if (fontSize > 0) label.setTextSize(fontSize);
        addView(label);

        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the label, so it draws on top of it.
        addView(overlay);
    }

    public void setText(String text) {
        label.setText(text);
    }

    /** "#RRGGBB" or "#AARRGGBB". */
    public void setTextColorHex(String color) {
        // No fallback here: an unknown string makes Color.parseColor throw
        // IllegalArgumentException.
        label.setTextColor(Color.parseColor(color));
    }

    public FrameLayout getOverlayLayout() {
        return overlay;
    }

    /**
     * Any exception while parsing, such as from an unknown colour string, returns the fallback.
     */
    private static int parse(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return fallback;
        }
    }
}
