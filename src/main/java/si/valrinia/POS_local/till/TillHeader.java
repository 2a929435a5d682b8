/*
 * Builds a blue horizontal bar with a fixed minimum height. It holds a square menu glyph, which
 * asks the page's till window to toggle the side menu, and a one-line title that fills the rest of
 * the width. The title joins the page name, the current table's label and, when one is set, the
 * buyer's name, all read from global state. The text only changes when refresh is called, so it
 * must be called again after the table or buyer changes.
 */
package si.valrinia.POS_local.till;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;

/**
 * The bar at the top of each till page: the side-menu button and the page title with the
 * current table and buyer.
 */
public class TillHeader extends LinearLayout {

    /** Hairline colour of the till. */
    public static final int RULE = Color.parseColor("#D1D7FA");

    /**
     * 56 dp becomes 112 px through heightPx on a screen with density 2.
     */
    private static final int HEIGHT_DP = 56;

    private final TextView title;

    public TillHeader(Context context, TillFragment page, String pageTitle) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(GGlobals.BLUE);
        setMinimumHeight(heightPx(context));

        TextView menu = new TextView(context);
        menu.setText("☰");
        menu.setContentDescription("Odpri meni");
        menu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        menu.setTextColor(Color.WHITE);
        menu.setGravity(Gravity.CENTER);
        menu.setOnClickListener(v -> {
            // The till window is looked up at tap time, so a tap while the page is detached does
            // nothing.
            if (page.till() != null) page.till().toggleMenu(v, page);
        });
        // Width and height are both the header height, which makes the menu button square.
        addView(menu, new LayoutParams(heightPx(context), heightPx(context)));

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(Color.WHITE);
        title.setTypeface(TillType.MEDIUM);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 makes the title take whatever space the button leaves. Long
        // text is cut with an ellipsis.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // pageTitle must be set before refresh, which reads it, even though the field is declared
        // below the constructor.
        this.pageTitle = pageTitle;
        refresh();
    }

    private final String pageTitle;

    /** Re-reads the current table and buyer. */
    public void refresh() {
        // A null or empty buyer name adds nothing. Otherwise the title reads "page · table label ·
        // buyer".
        String buyer = GGlobals.buyerName == null || GGlobals.buyerName.isEmpty() ? "" : " · " + GGlobals.buyerName;
        title.setText(pageTitle + " · " + TillTables.label(GPersistentCurrentTable.Get()) + buyer);
    }

    /** The header's height in pixels. */
    public static int heightPx(Context context) {
        // Converts the dp height to pixels, rounding to the nearest whole pixel.
        return Math.round(HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }
}
