/*
 * Builds a two-line list row entirely in code: the top line holds an optional checkbox, a title
 * that takes the leftover width and a fixed-width, right-aligned total, and the bottom line holds
 * smaller details text followed by three status badges. The constructor creates and wires every
 * child view once. bind only changes the texts, the badge visibility and the checked state, so one
 * row can be filled again for another document. getCheckBox hands the checkbox out so the owner
 * can react to it.
 */
package si.valrinia.POS_local.export.cumulative;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import si.valrinia.POS_local.R;

public class DocumentRow extends LinearLayout {
    /**
     * Text sizes are plain numbers passed to TextView.setTextSize(float), which reads them as
     * scaled pixels (sp).
     */
    private static final float TITLE_TEXT_SIZE = 16F;
    /**
     * Width of the total column in dp; dp() turns it into pixels, so at density 2.0 the column is
     * 192 px wide.
     */
    private static final float TOTAL_WIDTH_DP = 96F;
    private static final String TITLE_COLOR = "#13182F";
    private static final float DETAILS_TEXT_SIZE = 12F;
    private static final String DETAILS_COLOR = "#757575";
    private static final float BADGE_TEXT_SIZE = 11F;
    private static final String BACKGROUND_COLOR = "#ffffff";

    /**
     * Created once in the constructor and only updated by bind afterwards.
     */
    private final TextView title;
    private final TextView total;
    private final CheckBox select;
    private final TextView details;
    private final TextView exportedBadge;
    private final TextView fiscalizedBadge;
    private final TextView stornoedBadge;

    public DocumentRow(Context context, boolean selectable) {
        super(context);

        setOrientation(VERTICAL);
        setBackground(createBackground());
        setPadding(dp(16), dp(8), dp(16), dp(8));

        LinearLayout primaryRow = new LinearLayout(context);
        primaryRow.setOrientation(HORIZONTAL);
        primaryRow.setBaselineAligned(false);
        primaryRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        select = new CheckBox(context);
        select.setPadding(0, 0, dp(8), 0);
        // A non-selectable row keeps the checkbox but as GONE, so it takes no space and the title
        // starts at the left padding.
        select.setVisibility(selectable ? VISIBLE : GONE);
        primaryRow.addView(select);

        title = createCell(TITLE_TEXT_SIZE, Color.parseColor(TITLE_COLOR));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take whatever the checkbox and the fixed-width
        // total leave, and the single line with end ellipsis cuts a long title instead of wrapping
        // it.
        title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        primaryRow.addView(title);

        total = createCell(TITLE_TEXT_SIZE, ContextCompat.getColor(context, R.color.tina_blue));
        total.setSingleLine(true);
        total.setEllipsize(TextUtils.TruncateAt.END);
        total.setGravity(Gravity.END);
        // The fixed width keeps totals lined up from row to row whatever the title length.
        total.setLayoutParams(new LayoutParams(dp(TOTAL_WIDTH_DP), LayoutParams.WRAP_CONTENT));
        primaryRow.addView(total);

        addView(primaryRow);

        LinearLayout secondaryRow = new LinearLayout(context);
        secondaryRow.setOrientation(HORIZONTAL);
        secondaryRow.setBaselineAligned(false);
        secondaryRow.setGravity(Gravity.CENTER_VERTICAL);
        secondaryRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        details = createCell(DETAILS_TEXT_SIZE, Color.parseColor(DETAILS_COLOR));
        details.setSingleLine(true);
        details.setEllipsize(TextUtils.TruncateAt.END);
        details.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        secondaryRow.addView(details);

        // Badges are added in this order, so visible ones appear left to right after the details
        // text; the first has no icon because iconRes is 0.
        stornoedBadge = createBadge(context, R.drawable.shape_greybadge, R.color.tina_red, "stornirano", 0);
        secondaryRow.addView(stornoedBadge);

        fiscalizedBadge = createBadge(context, R.drawable.shape_purplebadge, R.color.w8_darkpurple_dark, "fiskalizirano", R.drawable.checkmark_circle_purple);
        secondaryRow.addView(fiscalizedBadge);

        exportedBadge = createBadge(context, R.drawable.shape_greenbadge, R.color.tina_green, "izvoženo", R.drawable.checkmark_circle);
        secondaryRow.addView(exportedBadge);

        addView(secondaryRow);
    }

    /**
     * Sets every field on each call, including the badges and the checkbox, so nothing from an
     * earlier document stays on a reused row.
     */
    public void bind(String titleText, String totalText, String detailsText, boolean exported, boolean fiscalized, boolean stornoed, boolean selected) {
        title.setText(titleText);
        total.setText(totalText);
        details.setText(detailsText);
        exportedBadge.setVisibility(exported ? VISIBLE : GONE);
        fiscalizedBadge.setVisibility(fiscalized ? VISIBLE : GONE);
        stornoedBadge.setVisibility(stornoed ? VISIBLE : GONE);
        select.setChecked(selected);
    }

    public CheckBox getCheckBox() {
        return select;
    }

    /**
     * An iconRes of 0 means no leading icon. Each badge starts GONE, so a row shows no badges
     * until bind turns them on.
     */
    private TextView createBadge(Context context, int backgroundRes, int textColorRes, String text, int iconRes) {
        TextView badge = createCell(BADGE_TEXT_SIZE, ContextCompat.getColor(context, textColorRes));
        badge.setText(text);
        badge.setSingleLine(true);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setBackgroundResource(backgroundRes);
        badge.setPadding(dp(4), dp(2), dp(4), dp(2));
        if (iconRes != 0) {
            badge.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            badge.setCompoundDrawablePadding(dp(2));
        }

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The left margin spaces each badge from the details text and from the previous badge.
        params.leftMargin = dp(4);
        badge.setLayoutParams(params);
        badge.setVisibility(GONE);
        return badge;
    }

    private TextView createCell(float textSize, int color) {
        TextView cell = new TextView(getContext());
        cell.setTextSize(textSize);
        cell.setTextColor(color);
        return cell;
    }

    private StateListDrawable createBackground() {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so the pressed colour has to be added before it or it would never show.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ContextCompat.getColor(getContext(), R.color.verylightred)));
        background.addState(new int[]{}, new ColorDrawable(Color.parseColor(BACKGROUND_COLOR)));
        return background;
    }

    /**
     * Converts dp to pixels at the screen density and drops the fraction with the int cast: 4 dp
     * at density 1.33 gives 5.32, which becomes 5 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
