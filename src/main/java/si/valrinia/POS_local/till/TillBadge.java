package si.valrinia.POS_local.till;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Badges built in code: a pill and a circle sharing one fill, a white ring and white
 * text.
 */
public final class TillBadge {

    private static final int FILL = Color.parseColor("#10279E");
    private static final int RING = Color.WHITE;

    private TillBadge() { }

    /**
     * A pill-shaped badge with fully rounded ends.
     *
     * @param context The context the pill is built in.
     * @param caption The pill's caption.
     * @param heightDp Height in dp, used for the corner radius.
     * @return The pill.
     */
    public static TextView pill(Context context, String caption, int heightDp) {
        TextView pill = base(context, caption);
        int padding = dp(context, 8);
        pill.setPadding(padding, 0, padding, 0);
        // The minimum width keeps a one- or two-character caption from shrinking into a circle.
        pill.setMinWidth(dp(context, 40));
        // A corner radius of half the height gives round ends. For example, 36 dp at density 2 is
        // 72 px, giving a radius of 36 px.
        pill.setBackground(shape(context, dp(context, heightDp) / 2f, GradientDrawable.RECTANGLE));
        return pill;
    }

    /**
     * A circular badge.
     *
     * @param context The context the circle is built in.
     * @param caption The circle's caption.
     * @return The circle.
     */
    public static TextView circle(Context context, String caption) {
        TextView circle = base(context, caption);
        // The radius is passed as 0 because shape applies a corner radius only to rectangles.
        circle.setBackground(shape(context, 0, GradientDrawable.OVAL));
        return circle;
    }

    private static TextView base(Context context, String caption) {
        TextView view = new TextView(context);
        view.setText(caption);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        view.setTextColor(Color.WHITE);
        return view;
    }

    private static GradientDrawable shape(Context context, float radius, int kind) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(kind);
        if (kind == GradientDrawable.RECTANGLE) {
            shape.setCornerRadius(radius);
        }
        shape.setColor(FILL);
        // The 2 dp ring is drawn on top of the fill for both the pill and the circle.
        shape.setStroke(dp(context, 2), RING);
        return shape;
    }

    private static int dp(Context context, int value) {
        // The value is rounded to the nearest pixel. For example, 2 dp at density 1.5 gives 3 px,
        // and 8 dp at 1.5 gives 12 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
