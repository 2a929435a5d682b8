/*
 * Builds a form dialog in code: a label and a single-line EditText for each field name, stacked in
 * a vertical LinearLayout inside a ScrollView, so long lists stay reachable on short screens. The
 * inputs are kept in field order, and Shrani reads them back into a new insertion-ordered map for
 * the Callback, while Prekliči just closes the dialog.
 */
package si.valrinia.POS_local.printing;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog with one labelled text field per key, filled with the current values; confirming
 * hands on every key with its new value.
 */
public class CustAlertDialog {

    public interface Callback {
        void onSaved(Map<String, String> newValues);
    }

    private final Activity activity;
    private final List<String> fields;
    private final Map<String, String> current;
    private final Callback callback;

    public CustAlertDialog(Activity activity, List<String> fields, Map<String, String> current, Callback callback) {
        this.activity = activity;
        this.fields = fields;
        this.current = current;
        this.callback = callback;
    }

    public void showDialog() {
        // 16 dp in pixels: at density 2.0 that is 32 px on the sides, half of it (16 px) on top,
        // and none at the bottom.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);

        // Keyed by field name, so a name repeated in fields keeps only its last EditText here,
        // even though both fields still appear on screen.
        Map<String, EditText> inputs = new LinkedHashMap<>();
        for (String field : fields) {
            TextView label = new TextView(activity);
            label.setText(field);
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            // A null current map and a key missing from it both give an empty field.
            String value = current == null ? null : current.get(field);
            input.setText(value == null ? "" : value);
            form.addView(label);
            form.addView(input);
            inputs.put(field, input);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);

        new AlertDialog.Builder(activity)
                .setView(scroll)
                .setPositiveButton("Shrani", (dialog, which) -> {
                    // Values are read only when the button is pressed, so edits made while the
                    // dialog is open are what gets passed on; a cleared field comes through as an
                    // empty string.
                    Map<String, String> values = new LinkedHashMap<>();
                    for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
                        values.put(entry.getKey(), entry.getValue().getText().toString());
                    }
                    callback.onSaved(values);
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }
}
