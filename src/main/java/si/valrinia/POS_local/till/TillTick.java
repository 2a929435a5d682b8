package si.valrinia.POS_local.till;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The quantity-badge tick: a near-black ✓ marker in the badge's bottom-right corner.
 */
public final class TillTick {

    /**
     * This ink is used for every tick.
     */
    private static final int INK = Color.parseColor("#13182F");

    private TillTick() {
    }

    /**
     * A corner tick label: the ✓ glyph at bottom-end, 15 sp bold, non-clickable so taps reach
     * the view underneath. The position lives on the label's own LayoutParams.
     */
    public static TextView corner(Context context) {
        TextView tick = new TextView(context);
        tick.setText("✓");
        // The size is in sp, so it follows the user's font scale.
        tick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tick.setTextColor(INK);
        tick.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        // The margins are converted from dp, e.g. 6 dp at density 2 is 12 px.
        lp.setMargins(0, 0, dp(context, 6), dp(context, 2));
        // These are FrameLayout params, so gravity only applies inside a FrameLayout parent.
        tick.setLayoutParams(lp);
        tick.setClickable(false);
        return tick;
    }

    private static int dp(Context context, int value) {
        // Rounded to whole pixels: 2 dp at density 1.5 gives 3.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
