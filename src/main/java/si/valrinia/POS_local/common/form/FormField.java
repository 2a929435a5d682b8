package si.valrinia.POS_local.common.form;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import si.valrinia.POS_local.R;

/**
 * One form field: the framed row around the input plus the hint line under
 * it. Every state change goes through here, so the frame and the hint text
 * can never disagree.
 */
public final class FormField {

    private final View row;
    private final TextView hint;

    /**
     * Either view may be null. A null row keeps its frame, and a null hint skips the hint text.
     */
    public FormField(View row, TextView hint) {
        this.row = row;
        this.hint = hint;
    }

    /** Back to untouched: neutral frame, no hint line. */
    public void clear() { show(null, R.color.form_muted, R.drawable.bg_form_input); }

    /** Neutral guidance. */
    public void note(String text) { show(text, R.color.form_muted, R.drawable.bg_form_input); }

    /** Confirmation. */
    public void ok(String text) { show(text, R.color.form_ok, R.drawable.bg_form_input); }

    /** A warning, with the warning frame. */
    public void warn(String text) { show(text, R.color.form_warn, R.drawable.bg_form_input_warn); }

    /** An error, with the error frame. */
    public void error(String text) { show(text, R.color.form_error, R.drawable.bg_form_input_error); }

    private void show(String text, int colorRes, int frameRes) {
        // The frame is set before the hint check, so it changes even when there is no hint view.
        if (row != null) row.setBackgroundResource(frameRes);
        if (hint == null) return;
        // Null or empty text, as from clear(), hides the line and leaves its colour unchanged.
        if (text == null || text.isEmpty()) {
            hint.setVisibility(View.GONE);
            return;
        }
        hint.setText(text);
        // colorRes is a resource id, resolved against the hint's context.
        hint.setTextColor(ContextCompat.getColor(hint.getContext(), colorRes));
        hint.setVisibility(View.VISIBLE);
    }
}
