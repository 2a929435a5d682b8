package si.valrinia.POS_local.common.form;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;

/**
 * Chooses one of a fixed set of short texts, drawn as selectable chips on a
 * FlowRow. A starting value that is not in the set leaves nothing chosen.
 */
public final class ChipChoice {

    private final List<String> values;
    private final List<TextView> chips = new ArrayList<>();
    private int chosen = -1;

    /** Notified on a tap, so the caller can re-read value() and revalidate. */
    public interface OnChange { void changed(); }

    public ChipChoice(FlowRow row, List<String> options, String known, OnChange onChange) {
        // The options are copied, so later changes to the caller's list cannot shift the chip
        // indexes.
        values = new ArrayList<>(options);
        // Building twice on the same row replaces the chips instead of adding a second set.
        row.removeAllViews();
        int padH = dp(row, 12);
        int padV = dp(row, 5);
        for (int i = 0; i < values.size(); i++) {
            final int index = i;
            TextView chip = new TextView(row.getContext());
            chip.setText(values.get(index));
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            chip.setTextColor(ContextCompat.getColorStateList(row.getContext(), R.color.form_chip_text));
            chip.setBackgroundResource(R.drawable.bg_form_chip);
            chip.setGravity(Gravity.CENTER);
            chip.setMinWidth(dp(row, 44));
            chip.setPadding(padH, padV, padH, padV);
            chip.setClickable(true);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(index);
                    // The choice is applied before the callback, so value() already returns the
                    // tapped text. onChange may be null.
                    if (onChange != null) onChange.changed();
                }
            });
            row.addView(chip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            chips.add(chip);
        }
        // indexOf() returns -1 for an unknown value, which leaves nothing chosen. The known value
        // is trimmed but the options are not, so an option with surrounding spaces never matches.
        choose(values.indexOf(known == null ? "" : known.trim()));
    }

    /** The chosen text, "" if none is chosen. */
    public String value() {
        return chosen < 0 ? "" : values.get(chosen);
    }

    private void choose(int index) {
        chosen = index;
        // The selected state drives the chip's state-list text colour and background.
        for (int c = 0; c < chips.size(); c++) chips.get(c).setSelected(c == chosen);
    }

    private static int dp(View view, float value) {
        // For example, 12 dp at density 2.0 gives 24 px.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }
}
