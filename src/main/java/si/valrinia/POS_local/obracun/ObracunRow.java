/*
 * Shows one list row, built entirely in code: a single-line title above a horizontal strip holding
 * single-line details text and up to three pill badges. The constructor creates every child view
 * once and keeps it in a final field, so a reused row only needs another bind call to show a new
 * item. Badges start hidden and appear only when bind gets non-empty badge text or a true exported
 * flag.
 */
package si.valrinia.POS_local.obracun;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import si.valrinia.POS_local.R;

/**
 * Vrstica z naslovom, podrobnostmi in značkami (računi, dobavnice, izvoženo).
 */
public class ObracunRow extends LinearLayout {

    /**
     * Colors are parsed once per row in the constructor; the sizes are in sp, because
     * TextView.setTextSize(float) reads scaled pixels.
     */
    private static final String TITLE_COLOR      = "#13182F";
    private static final String DETAILS_COLOR    = "#757575";
    private static final String BACKGROUND_COLOR = "#ffffff";
    private static final float  TITLE_TEXT_SIZE   = 16;
    private static final float  DETAILS_TEXT_SIZE = 12;
    private static final float  BADGE_TEXT_SIZE   = 11;

    /**
     * Created once in the constructor and reused by every bind call.
     */
    private final TextView title;
    private final TextView details;
    private final TextView exportedBadge;
    private final TextView racuniBadge;
    private final TextView dobavniceBadge;

    public ObracunRow(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(createBackground());
        // Padding is converted from dp so the spacing is the same on every screen density; on a
        // 2.0 density screen, 16dp becomes 32 px.
        setPadding(dp(16), dp(8), dp(16), dp(8));

        title = createCell(TITLE_TEXT_SIZE, Color.parseColor(TITLE_COLOR));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(title);

        LinearLayout second = new LinearLayout(context);
        second.setOrientation(HORIZONTAL);
        // With baseline alignment off and vertical centering, the padded badges are centered in
        // the strip instead of sitting on the baseline of the details text.
        second.setBaselineAligned(false);
        second.setGravity(Gravity.CENTER_VERTICAL);
        second.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        details = createCell(DETAILS_TEXT_SIZE, Color.parseColor(DETAILS_COLOR));
        details.setSingleLine(true);
        details.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives details only the space left after the wrap-content badges,
        // so long text is cut with an ellipsis instead of pushing badges out of view.
        details.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        second.addView(details);

        // The order of addView sets the order on screen: details, then delivery-note badge,
        // invoice badge, exported badge; an icon resource of 0 means no leading icon.
        dobavniceBadge = createBadge(context, R.drawable.shape_greybadge, R.color.black, 0);
        second.addView(dobavniceBadge);

        racuniBadge = createBadge(context, R.drawable.shape_purplebadge, R.color.black, 0);
        second.addView(racuniBadge);

        exportedBadge = createBadge(context, R.drawable.shape_greenbadge, R.color.tina_green, R.drawable.checkmark_circle);
        // This label is fixed here; bind only toggles this badge's visibility.
        exportedBadge.setText("izvoženo");
        second.addView(exportedBadge);

        addView(second);
    }

    /**
     * Bind podatkov v vrstico.
     *
     * @param titleText         naslov vrstice
     * @param detailsText       podrobnosti pod naslovom
     * @param racuniCountStr    besedilo značke računov. Prazno ali null -> skrito.
     * @param dobavniceCountStr besedilo značke dobavnic. Prazno ali null -> skrito.
     * @param exported          true -> zeleni badge "izvoženo" se prikaže.
     */
    public void bind(String titleText, String detailsText, String racuniCountStr, String dobavniceCountStr, boolean exported) {
        title.setText(titleText);
        details.setText(detailsText);

        // Prikaži račune badge samo če besedilo ni prazno
        racuniBadge.setText(racuniCountStr);
        // Null and empty text both hide the badge; GONE frees its space, so the weighted details
        // view grows into it.
        racuniBadge.setVisibility(racuniCountStr != null && !racuniCountStr.isEmpty() ? VISIBLE : GONE);

        // Prikaži dobavnice badge samo če besedilo ni prazno
        dobavniceBadge.setText(dobavniceCountStr);
        dobavniceBadge.setVisibility(dobavniceCountStr != null && !dobavniceCountStr.isEmpty() ? VISIBLE : GONE);

        exportedBadge.setVisibility(exported ? VISIBLE : GONE);
    }

    /**
     * Makes a single-line, wrap-content badge with a resource background and a 4dp left margin
     * that separates it from the view before it; it stays GONE until bind shows it.
     */
    private TextView createBadge(Context context, int backgroundRes, int textColorRes, int drawableLeftRes) {
        TextView badge = createCell(BADGE_TEXT_SIZE, ContextCompat.getColor(context, textColorRes));
        badge.setSingleLine(true);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setBackgroundResource(backgroundRes);
        badge.setPadding(dp(4), dp(2), dp(4), dp(2));
        if (drawableLeftRes != 0) {
            badge.setCompoundDrawablesWithIntrinsicBounds(drawableLeftRes, 0, 0, 0);
            badge.setCompoundDrawablePadding(dp(2));
        }
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(4);
        badge.setLayoutParams(lp);
        badge.setVisibility(GONE);
        return badge;
    }

    /**
     * Text size is taken as sp; the view has no layout params until the caller sets them.
     */
    private TextView createCell(float textSize, int textColor) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        return textView;
    }

    /**
     * StateListDrawable uses the first state set that matches, and the empty set matches
     * everything, so the pressed color must be added before it or it would never appear.
     */
    private StateListDrawable createBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(ContextCompat.getColor(getContext(), R.color.verylightred)));
        background.addState(new int[]{}, new ColorDrawable(Color.parseColor(BACKGROUND_COLOR)));
        return background;
    }

    /**
     * Converts dp to pixels with the current display metrics, and the cast cuts off the fraction:
     * 4dp at density 1.5 is 6 px, and 2dp at density 1.75 is 3.5, stored as 3.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
