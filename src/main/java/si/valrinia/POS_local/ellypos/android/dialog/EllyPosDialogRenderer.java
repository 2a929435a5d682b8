/*
 * Builds the payment dialog in code: a spinner, a status line, an error line, and a cancel/OK
 * button row wired to the caller's callbacks. The views are public fields so EllyPos and the
 * mediator can update them directly. All of them stay null until openEllyPosDialog runs, so
 * getPositiveButton, dismiss and field access all need that call first.
 */
package si.valrinia.POS_local.ellypos.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.Consumer;

public class EllyPosDialogRenderer {
    /**
     * Public so callers can toggle the spinner and set the status and error text without going
     * through getters.
     */
    public ProgressBar progressBar;
    public TextView statusTextView;
    public TextView errorTextView;
    public AlertDialog dialog;
    private Button okButton;

    public Button getPositiveButton() {
        return okButton;
    }

    /**
     * Creates and shows the dialog at once; the activity must be valid. Calling it again replaces
     * every field with the views of a new dialog.
     */
    public void openEllyPosDialog(Activity activity, Consumer<Double> onOk, Runnable onCancel, double amount) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("EllyPOS Payment");
        // The back key and outside touches don't close the dialog, so it only closes when a
        // callback dismisses it.
        builder.setCancelable(false);

        // Create a vertical layout to hold the progress bar, status text, error text and buttons.
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // View padding values are pixels, not density-independent units.
        rootLayout.setPadding(40, 30, 40, 20);

        // --- Circular spinner for "processing" feedback ---
        progressBar = new ProgressBar(activity);
        progressBar.setVisibility(View.GONE); // hidden until a request is in flight
        rootLayout.addView(progressBar);

        // --- Status text (shown below the spinner) ---
        statusTextView = new TextView(activity);
        statusTextView.setVisibility(View.GONE);
        statusTextView.setTextSize(16);
        statusTextView.setGravity(Gravity.CENTER);
        statusTextView.setPadding(0, 12, 0, 4);
        rootLayout.addView(statusTextView);

        // --- Error text (separate, slightly smaller) ---
        errorTextView = new TextView(activity);
        // Visible from the start, so error text set later appears without a visibility change.
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setTextSize(14);
        errorTextView.setPadding(0, 4, 0, 16);
        rootLayout.addView(errorTextView);

        // --- Button row: CANCEL (left) and OK (right) ---
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(0, 8, 0, 0);

        Button cancelButton = new Button(activity);
        cancelButton.setText("PREKLIČI");
        cancelButton.setTextSize(16);
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setTextColor(Color.parseColor("#B00020")); // destructive red
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setPadding(24, 24, 24, 24);

        // Zero width with weight 1 for both buttons gives each one half of the row.
        LinearLayout.LayoutParams cancelParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cancelParams.gravity = Gravity.CENTER_VERTICAL;
        cancelButton.setLayoutParams(cancelParams);
        // The cancel button doesn't dismiss the dialog itself; onCancel decides what closes.
        cancelButton.setOnClickListener(v -> onCancel.run());

        okButton = new Button(activity);
        okButton.setText("V REDU");
        okButton.setTextSize(16);
        okButton.setTypeface(null, Typeface.BOLD);
        okButton.setTextColor(Color.parseColor("#1B5E20")); // affirmative green
        okButton.setBackgroundColor(Color.TRANSPARENT);
        okButton.setPadding(24, 24, 24, 24);

        LinearLayout.LayoutParams okParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        okParams.gravity = Gravity.CENTER_VERTICAL;
        okButton.setLayoutParams(okParams);
        // Passes the amount captured when the dialog opened, not anything read from the dialog.
        okButton.setOnClickListener(v -> onOk.accept(amount));

        buttonRow.addView(cancelButton);
        buttonRow.addView(okButton);
        rootLayout.addView(buttonRow);

        builder.setView(rootLayout);

        // Stored so dismiss can close the same instance later.
        dialog = builder.create();
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }


}
