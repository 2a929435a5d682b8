/*
 * Shows a cancelable modal list in which the cashier marks one row and then confirms it. The
 * dialog combines a height-capped ListView, a RowsAdapter that draws each row with a radio that
 * takes no input, and a button row from DialogButtons. The current choice lives in a one-element
 * array that the item click listener, the adapter and the confirm action all share. Tapping a row
 * only moves the mark; Chosen fires only from the confirm button, after dismissal.
 */
package si.valrinia.POS_local.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.sifranti.DialogButtons;

/**
 * A modal listbox: a radio list on white, one row per choice.
 */

public final class ChoiceDialog {

    /**
     * Share of the display height the list may take; for example, 0.55 of 1920 px is 1056 px.
     */
    private static final float MAX_HEIGHT_OF_SCREEN = 0.55f;

    /**
     * A callback invoked when the cashier confirms a choice.
     */
    public interface Chosen {
        /**
         * Receives the position in labels of the row that was marked when confirm was pressed.
         */
        void chosen(int index);
    }

    private ChoiceDialog() {}

    public static void show(Activity activity, String title, String[] labels, String[] details, String confirmText, Chosen chosen) {
        // A one-element array, so the lambdas can change it; it starts at 0, so the first row is
        // marked until another is tapped.
        final int[] selectedIndex = {0};

        final RowsAdapter adapter = new RowsAdapter(activity, labels, details, selectedIndex);

        // Measuring is overridden so the list grows with its rows up to maxHeight and scrolls past
        // that; the incoming height spec is replaced by an AT_MOST cap.
        ListView listView = new ListView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int cappedHeight = maxHeight(getContext());
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cappedHeight, MeasureSpec.AT_MOST));
            }
        };
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // With no dividers and a transparent selector, the checked radio is the only visual sign
        // of the selection.
        listView.setSelector(android.R.color.transparent);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Records the tapped row and redraws all rows, so the old mark clears and the new one
        // shows.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            selectedIndex[0] = position;
            adapter.notifyDataSetChanged();
        });

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(listView);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(heading(activity, title))
                .setView(content)
                .setCancelable(true)
                .create();

        // The button row is appended after the dialog exists because both actions must capture
        // dialog; Cancel only closes it and calls nothing back.
        content.addView(DialogButtons.createRow(activity, "Prekliči", new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, confirmText, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // Reads the index at confirm time, so it reflects the last tapped row.
                chosen.chosen(selectedIndex[0]);
            }
        }));

        dialog.show();
    }

    /** A bold dark title for the dialog. */
    private static TextView heading(Context context, String title) {
        TextView text = new TextView(context);
        text.setText(title);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setTypeface(null, Typeface.BOLD);
        text.setTextColor(ContextCompat.getColor(context, R.color.tina_washedblack));
        text.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 4));
        return text;
    }

    /** Caps the list at a share of the screen height. */
    private static int maxHeight(Context context) {
        return (int) (context.getResources().getDisplayMetrics().heightPixels * MAX_HEIGHT_OF_SCREEN);
    }

    /**
     * Converts density-independent pixels to pixels and drops the fraction; at density 2, 16 dp
     * gives 32 px.
     */
    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** Rows with a radio button, a label and an optional detail line. */
    private static class RowsAdapter extends BaseAdapter {
        private final Context context;
        private final String[] labels;
        private final String[] details;
        private final int[] selected;

        RowsAdapter(Context context, String[] labels, String[] details, int[] selected) {
            this.context = context;
            this.labels = labels;
            this.details = details;
            this.selected = selected;
        }

        @Override public int getCount() { return labels.length; }
        @Override public Object getItem(int position) { return labels[position]; }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));

            RadioButton radio = new RadioButton(context);
            // selected is the array shared with show, so notifyDataSetChanged is enough to move
            // the mark.
            radio.setChecked(position == selected[0]);
            // Because the radio is neither clickable nor focusable, taps reach the row and the
            // list's item click listener instead of toggling the radio on its own.
            radio.setClickable(false);
            radio.setFocusable(false);
            // The first matching state wins: a checked radio is tinted blue, and the empty state
            // set matches every other case, giving grey.
            CompoundButtonCompat.setButtonTintList(radio, new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{ContextCompat.getColor(context, R.color.tina_blue),
                              ContextCompat.getColor(context, R.color.tina_middlegrey)}));
            row.addView(radio);

            LinearLayout labelStack = new LinearLayout(context);
            labelStack.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take all the width left after the
            // radio.
            labelStack.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            labelStack.setPadding(dp(context, 8), 0, 0, 0);

            TextView textLabelView = new TextView(context);
            textLabelView.setText(labels[position]);
            textLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textLabelView.setTextColor(ContextCompat.getColor(context, R.color.tina_washedblack));
            labelStack.addView(textLabelView);

            // details may be null as a whole; a null or empty entry leaves the row with its label
            // only.
            String detailText = details == null ? null : details[position];
            if (detailText != null && !detailText.isEmpty()) {
                TextView detailView = new TextView(context);
                detailView.setText(detailText);
                detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                detailView.setTextColor(ContextCompat.getColor(context, R.color.tina_middlegrey));
                detailView.setPadding(0, dp(context, 3), 0, 0);
                labelStack.addView(detailView);
            }
            row.addView(labelStack);

            return row;
        }
    }
}
