/*
 * Shows a titled dialog with one EditText of the given input type. Confirming passes the field's
 * text to the listener; cancelling closes the dialog without calling it.
 */
package si.valrinia.POS_local.common;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/** A dialog with one text field; "Potrdi" hands the typed text to the listener. */
public class MySimplePositiveDialog {

    public interface OnPositiveButtonClickListener {
        void onClick(String text);
    }

    private final Activity activity;
    private final String title;
    private final int inputType;
    private final OnPositiveButtonClickListener listener;

    public MySimplePositiveDialog(Activity activity, String title, int inputType, OnPositiveButtonClickListener listener) {
        this.activity = activity;
        this.title = title;
        this.inputType = inputType;
        this.listener = listener;
    }

    public void show() {
        final EditText input = new EditText(activity);
        input.setInputType(inputType);
        // The text is read when Potrdi is pressed, not when the dialog is built, and is passed
        // untrimmed, possibly empty.
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("Potrdi", (d, which) -> listener.onClick(input.getText().toString()))
                .setNegativeButton("Prekliči", null)
                .create());
    }
}
