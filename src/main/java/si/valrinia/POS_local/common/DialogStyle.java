/*
 * Restyles the standard buttons of an AlertDialog: the positive one is filled blue with white
 * text, while the negative and neutral ones are white with a thin outline and blue text.
 */
package si.valrinia.POS_local.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

public final class DialogStyle {

    private static final int BLUE = Color.parseColor("#10279E");
    private static final int WHITE = Color.parseColor("#FFFFFF");
    private static final int STROKE = Color.parseColor("#D1D7FA");

    private static final int PADDING = 24;
    private static final int HORIZONTAL_MARGIN = 10;

    private DialogStyle() {
    }

    public static void show(final AlertDialog dialog) {
        // Styling waits for the show event because the dialog's buttons are only available once it
        // is shown; the listener is set before show is called so that it runs.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                style(dialog.getButton(AlertDialog.BUTTON_POSITIVE), true);
                style(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), false);
                style(dialog.getButton(AlertDialog.BUTTON_NEUTRAL), false);
            }
        });
        dialog.show();
    }

    private static void style(Button button, boolean primary) {
        // A dialog without that button returns null here, and the button is skipped.
        if (button == null) return;

        GradientDrawable background = new GradientDrawable();
        if (primary) {
            background.setColor(BLUE);
            button.setTextColor(WHITE);
        } else {
            background.setColor(WHITE);
            background.setStroke(1, STROKE);
            button.setTextColor(BLUE);
        }

        button.setBackground(background);
        button.setAllCaps(false);
        button.setTypeface(null, Typeface.NORMAL);
        // Padding and margins are raw pixels, not dp: 24 on the sides and 12 at top and bottom.
        button.setPadding(PADDING, PADDING / 2, PADDING, PADDING / 2);
        // Removing the state list animator drops the elevation animation on press.
        button.setStateListAnimator(null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10 pixels on each side keep adjacent buttons apart.
        params.setMargins(HORIZONTAL_MARGIN, 0, HORIZONTAL_MARGIN, 0);
        button.setLayoutParams(params);
    }
}
