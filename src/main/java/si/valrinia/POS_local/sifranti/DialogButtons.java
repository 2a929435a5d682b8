package si.valrinia.POS_local.sifranti;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The button row at the foot of the app's custom dialogs.
 */
public class DialogButtons {

    /** Two buttons side by side: the left one (usually back or cancel) and the right one (the action). */
    public static View createRow(Context context, String leftText, Runnable left, String rightText, Runnable right) {
        LinearLayout row = row(context);
        row.addView(button(context, leftText, left));
        row.addView(button(context, rightText, right));
        return row;
    }

    /** One button across the row. */
    public static View createSingle(Context context, String text, Runnable onClick) {
        LinearLayout row = row(context);
        row.addView(button(context, text, onClick));
        return row;
    }

    private static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static Button button(Context context, String text, Runnable onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> onClick.run());
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }
}
