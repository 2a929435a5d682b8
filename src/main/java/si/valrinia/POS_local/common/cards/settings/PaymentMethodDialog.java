/*
 * Adds, edits or deletes a custom payment method, with one instance per opened dialog. add()
 * passes a null method and edit() passes an existing one; that null check decides the title,
 * whether a delete button exists and how save() writes. show() builds the form, shows the dialog
 * and only then hooks the save and delete buttons, so a refused save can leave the dialog open.
 * save() validates through PaymentMethods.nameProblem, and renameProblem when the name changes,
 * then writes and calls onChanged. Deleting is refused under the same rename rule and for the last
 * enabled method, and otherwise asks for confirmation.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.payment_methods.PaymentMethod;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

/**
 * Adding, editing or deleting a custom payment method.
 */
final class PaymentMethodDialog {

    private final Activity activity;
    /**
     * Null while adding a new method; every add-versus-edit branch tests this field.
     */
    private final PaymentMethod editing;
    private final Runnable onChanged;

    /**
     * Both are set by form() during show() and read by save(), so they exist before any button can
     * be pressed.
     */
    private EditText name;
    private RadioButton kartica;

    private PaymentMethodDialog(Activity activity, PaymentMethod editing, Runnable onChanged) {
        this.activity = activity;
        this.editing = editing;
        this.onChanged = onChanged;
    }

    static void add(Activity activity, Runnable onChanged) {
        new PaymentMethodDialog(activity, null, onChanged).show();
    }

    static void edit(Activity activity, PaymentMethod method, Runnable onChanged) {
        new PaymentMethodDialog(activity, method, onChanged).show();
    }

    private void show() {
        // The buttons get null listeners here. Cancel keeps the dialog's default dismiss, and Save
        // is given its own listener below.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(editing == null ? "Nov način plačila" : editing.name)
                .setView(form())
                .setPositiveButton("Shrani", null)
                .setNegativeButton("Prekliči", null);
        if (editing != null) {
            // The delete button exists only when editing; its click handler is also attached after
            // the dialog is shown.
            dialog.setNeutralButton("Izbriši", null);
        }
        final AlertDialog shown = dialog.create();
        // shown before the buttons are looked up: they exist only once the
        // dialog is shown
        DialogStyle.show(shown);

        // Hooked here instead of through the builder, so a refused save keeps
        // the dialog open.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (save()) {
                    shown.dismiss();
                }
            }
        });
        if (editing != null) {
            shown.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(shown);
                }
            });
        }
    }

    private View form() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 24, 48, 0);

        name = new EditText(activity);
        name.setHint("Ime, npr. Bon");
        // text that starts with a capital letter
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Limits the name to 17 characters.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
        name.setSingleLine(true);
        box.addView(name);

        RadioGroup method = new RadioGroup(activity);
        RadioButton cash = new RadioButton(activity);
        cash.setId(View.generateViewId());
        cash.setText("Gotovina");
        kartica = new RadioButton(activity);
        kartica.setId(View.generateViewId());
        kartica.setText("Kartica");
        method.addView(cash);
        method.addView(kartica);
        // The radio group is always created and checked, but it is added to the form only when
        // data goes to Valrinia. When it is hidden, save() still reads it: a new method gets "G",
        // and an edited method keeps its code, because "K" pre-checks Kartica.
        if (!Provisioning.keepsDataOnDevice()) {
            // The Valrinia code only matters when data goes to Valrinia.
            TextView hint = new TextView(activity);
            hint.setText("V Valrinia se izvozi kot:");
            hint.setPadding(0, 24, 0, 0);
            box.addView(hint);
            box.addView(method);
        }

        if (editing == null) {
            method.check(cash.getId());
        } else {
            name.setText(editing.name);
            // Puts the cursor at the end of the existing name.
            name.setSelection(name.getText().length());
            boolean card = "K".equals(editing.valriniaCode);
            method.check((card ? kartica : cash).getId());
        }
        return box;
    }

    /**
     * The dialog stays open on a problem, so the name is still there to fix.
     */
    private boolean save() {
        String chosen = name.getText().toString().trim();
        String code = kartica.isChecked() ? "K" : "G";

        // When adding, 0 is passed. When editing, the method's own id is passed, so the name check
        // is told which method is being saved.
        long notThis = editing == null ? 0 : editing.id;
        String problem = PaymentMethods.nameProblem(chosen, notThis);
        if (problem != null) {
            name.setError(problem);
            return false;
        }

        if (editing == null) {
            PaymentMethods.add(chosen, code);
            onChanged.run();
            return true;
        }

        // renameProblem is asked only when the name really changes. Example: editing "Bon" and
        // switching it only from Gotovina to Kartica skips the check.
        if (!chosen.equals(editing.name)) {
            String refused = PaymentMethods.renameProblem(editing);
            if (refused != null) {
                name.setError(refused);
                return false;
            }
        }
        // The replacement keeps the id and enabled state and takes the new name and code.
        PaymentMethods.update(editing, new PaymentMethod(editing.id, chosen, code, editing.enabled));
        onChanged.run();
        return true;
    }

    /**
     * Refused with a warning when the method may not be renamed or is the last
     * one switched on; otherwise asks before deleting.
     */
    private void confirmDelete(final AlertDialog editor) {
        // The same rule that blocks a rename also blocks deletion.
        String refused = PaymentMethods.renameProblem(editing);
        if (refused != null) {
            warn(refused);
            return;
        }
        // Only an enabled method can be the last one switched on, so a disabled method is never
        // refused here.
        if (editing.enabled && PaymentMethods.isTheLastOne(editing.name)) {
            warn(LAST_ONE);
            return;
        }
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle("Izbriši način plačila")
                .setMessage("Izbrišem način plačila \"" + editing.name + "\"? "
                        + "Že izdani računi ga obdržijo.")
                .setPositiveButton("Izbriši", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes, closes the editor behind the confirmation, then calls onChanged
                        // so the list is rebuilt.
                        PaymentMethods.delete(editing);
                        editor.dismiss();
                        onChanged.run();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    private void warn(String text) {
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle("Opozorilo")
                .setMessage(text)
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create());
    }

    /**
     * Also shown by NaciniPlacilaActivity when it refuses to switch off the last method.
     */
    static final String LAST_ONE = "Vsaj en način plačila mora biti vklopljen.";
}
