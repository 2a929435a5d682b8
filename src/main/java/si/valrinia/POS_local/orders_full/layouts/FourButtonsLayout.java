/*
 * Builds the footer entirely in the constructor: one equal-width button per label, each reporting
 * its 0-based index to the listener. The button whose index equals currentPage is drawn in the
 * highlight colours. Nothing moves the highlight afterwards, so another current page needs a new
 * layout.
 */
package si.valrinia.POS_local.orders_full.layouts;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Footer of the orders screen: one button per page (tables, categories, items, order); the button
 * of the current page is highlighted.
 */
public class FourButtonsLayout extends LinearLayout {

    public interface OnFourButtonsClickListener {
        void onFooterButtonClick(int page);
    }

    private static final String[] LABELS = {"Mize", "Kategorije", "Artikli", "Naročilo"};

    public FourButtonsLayout(Context context, OnFourButtonsClickListener listener, int currentPage) {
        super(context);
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int page = 0; page < LABELS.length; page++) {
            // Copied into a final local so that each lambda keeps its own index.
            final int target = page;
            Button button = new Button(context);
            button.setText(LABELS[page]);
            // A currentPage outside 0–3 highlights no button.
            boolean current = page == currentPage;
            button.setBackgroundColor(Color.parseColor(current ? "#10279E" : "#D1D7FA"));
            button.setTextColor(current ? Color.WHITE : Color.parseColor("#13182F"));
            button.setOnClickListener(v -> listener.onFooterButtonClick(target));
            // A width of 0 with weight 1 gives each button an equal share of the row.
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(2, 2, 2, 2);
            addView(button, lp);
        }
    }
}
