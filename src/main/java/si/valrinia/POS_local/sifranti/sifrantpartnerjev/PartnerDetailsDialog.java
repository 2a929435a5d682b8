/*
 * Builds and shows an AlertDialog listing each column of a partner row as a label/value pair, with
 * labels taken from the header row given at construction. show assembles the content:
 * createFieldList walks the header columns, formatValue normalises each value, createField styles
 * each pair, and the list is wrapped in a height-capped scroll view. Below it show adds either a
 * single back button or a back/add-to-order row, depending on whether a callback is given. dp
 * converts density-independent sizes to pixels from the activity's display metrics.
 */
package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.Callable;

import si.valrinia.POS_local.sifranti.CappedScrollView;
import si.valrinia.POS_local.sifranti.DialogButtons;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Scrollable field-by-field view of every column of a partner row, labelled by the header row.
 * Capped at {@link #MAX_HEIGHT_FRACTION} of the screen; exceeding it scrolls. Styling lives here so
 * the look is adjusted in one place.
 */
public class PartnerDetailsDialog {
    private static final String LABEL_COLOR = "#757575";
    private static final String VALUE_COLOR = "#000000";
    /**
     * Passed to CappedScrollView as the share of screen height the field list may take before it
     * scrolls.
     */
    private static final float MAX_HEIGHT_FRACTION = 0.55f;
    private static final String EMPTY_VALUE = "-";
    /**
     * Values under this label are shown as yes/no instead of the raw value.
     */
    private static final String VAT_COLUMN = "Zavezanec za DDV";

    private final Activity activity;
    private final Row headerRow;

    public PartnerDetailsDialog(Activity activity, Row headerRow) {
        this.activity = activity;
        this.headerRow = headerRow;
    }

    /**
     * Shows the fields of {@code row} (a partner row in the column layout of the header row). When
     * {@code onAddToOrder} is non-null an add-to-order button is shown too.
     */
    public void show(Row row, String title, Callable<Integer> onAddToOrder) {
        // Created before the buttons so their lambdas can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).create();

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(createFieldList(row));

        if (onAddToOrder == null) {
            content.addView(DialogButtons.createSingle(activity, "Nazaj",
                    () -> dialog.dismiss()));
        } else {
            content.addView(DialogButtons.createRow(activity, "Nazaj",
                    () -> dialog.dismiss(),
                    "Dodaj na račun", () -> {
                        dialog.dismiss();
                        // The dialog is dismissed before the callback runs; the callback's return
                        // value is ignored and any exception becomes a toast.
                        try { onAddToOrder.call(); } catch (Exception e) {
                            Toast.makeText(activity, "Dodajanje na račun ni uspelo", Toast.LENGTH_LONG).show();
                        }
                    }));
        }

        dialog.setView(content);
        dialog.show();
    }

    /** The capped, scrollable label/value list. */
    private ScrollView createFieldList(Row row) {
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(dp(24), dp(8), dp(24), dp(8));

        // Driven by the header row: row columns beyond the header are not shown, and header
        // columns missing from the row appear as "-".
        for (int i = 0; i < headerRow.columns.size(); i++) {
            String label = headerRow.columns.get(i).getValue();
            String raw = i < row.columns.size() ? row.columns.get(i).getValue() : "";
            fields.addView(createField(label, formatValue(label, raw)));
        }

        ScrollView scroll = new CappedScrollView(activity, MAX_HEIGHT_FRACTION);
        scroll.addView(fields);
        return scroll;
    }

    private android.widget.LinearLayout createField(String label, String value) {
        android.widget.LinearLayout field = new android.widget.LinearLayout(activity);
        field.setOrientation(android.widget.LinearLayout.VERTICAL);
        field.setPadding(0, dp(6), 0, dp(6));

        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextSize(12);
        labelView.setTextColor(Color.parseColor(LABEL_COLOR));

        TextView valueView = new TextView(activity);
        valueView.setText(value);
        valueView.setTextSize(16);
        valueView.setTextColor(Color.parseColor(VALUE_COLOR));

        field.addView(labelView);
        field.addView(valueView);
        return field;
    }

    private String formatValue(String label, String raw) {
        // Blank or null shows "-". Examples: "  " → "-"; " 0 " under the VAT label → trimmed to
        // "0" → "Ne"; "1" or any other non-blank value there → "Da".
        if (raw == null || raw.trim().isEmpty()) return EMPTY_VALUE;
        String value = raw.trim();
        if (VAT_COLUMN.equals(label)) {
            return value.equals("0") ? "Ne" : "Da";
        }
        return value;
    }

    private int dp(float value) {
        // Scales by screen density and truncates to int; for example, 24 at density 2.0 gives 48
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
