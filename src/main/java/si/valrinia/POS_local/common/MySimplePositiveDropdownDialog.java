/*
 * Wraps ChoiceDialog.show with "Potrdi" as the confirm label and maps the chosen index back to its
 * string, so the listener receives the item itself.
 */
package si.valrinia.POS_local.common;

import android.app.Activity;

/** Picks one of the items; "Potrdi" hands the chosen item to the listener. */
public class MySimplePositiveDropdownDialog {

    public interface OnPositiveButtonClickListener {
        void onClick(String chosenItem);
    }

    private final Activity activity;
    private final String title;
    private final String[] items;
    private final OnPositiveButtonClickListener listener;

    public MySimplePositiveDropdownDialog(Activity activity, String title, String[] items, OnPositiveButtonClickListener listener) {
        this.activity = activity;
        this.title = title;
        this.items = items;
        this.listener = listener;
    }

    public void show() {
        // items[index] reads the array held since construction, so changing that array before
        // confirming changes the item passed.
        ChoiceDialog.show(activity, title, items, null, "Potrdi", index -> listener.onClick(items[index]));
    }
}
