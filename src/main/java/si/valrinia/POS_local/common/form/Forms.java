package si.valrinia.POS_local.common.form;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Form mechanics shared by the edit screens: change tracking, the Save gate,
 * and the guarded back press.
 */
public final class Forms {

    private Forms() {}

    /** Run one callback on every text change of the given (possibly null) fields. */
    public static void onChange(final Runnable changed, EditText... fields) {
        // A single watcher serves every field. setText calls made after registration also trigger
        // the callback.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { changed.run(); }
        };
        // Null fields are skipped, but a null array passed as the varargs itself would throw.
        for (EditText field : fields) if (field != null) field.addTextChangedListener(watcher);
    }

    /** Enable or dim a Save control. */
    public static void enableSave(View save, boolean valid) {
        save.setEnabled(valid);
        // Disabling blocks the taps, and the alpha of 0.4 only shows that the control is disabled.
        save.setAlpha(valid ? 1f : 0.4f);
    }

    /** Back press inside a form: close an unchanged form at once, but
     *  confirm discarding the changes of an edited one. */
    public static void leave(final Activity activity, boolean dirty) {
        // An unchanged form closes with no dialog.
        if (!dirty) {
            activity.finish();
            return;
        }
        // The negative button has no listener, so it only dismisses the dialog and the form stays
        // open.
        new AlertDialog.Builder(activity)
                .setTitle("Zavržem spremembe?")
                .setMessage("Spremembe še niso shranjene.")
                .setNegativeButton("Nadaljuj urejanje", null)
                .setPositiveButton("Zavrzi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /** A field's value, trimmed; "" for an absent EditText. */
    public static String text(EditText field) {
        return field == null ? "" : field.getText().toString().trim();
    }
}
