package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.error_handling.Utility;

/**
 * A card that shows a typed value and opens a dialog to change it.
 *
 * <p>The value lives in {@code GPersistentString}; the card reads it back
 * from there each time it is drawn.</p>
 */
public final class StoredText {

    private StoredText() {
    }

    /**
     * A string the operator reads. Empty is allowed; it means "not set",
     * and shows as that.
     */
    public static CardItem of(Activity activity, String label, String key, Runnable afterChange) {
        return of(activity, label, key, InputType.TYPE_CLASS_TEXT,
                /*secret*/ false, afterChange);
    }

    /** A number the operator reads, with no clamp. Empty is allowed. */
    public static CardItem number(Activity activity, String label, String key, Runnable afterChange) {
        // The number class only changes the keyboard; the value is stored as a string with no
        // range check.
        return of(activity, label, key, InputType.TYPE_CLASS_NUMBER,
                /*secret*/ false, afterChange);
    }

    /** A text value whose card hides what is stored. */
    public static CardItem secret(Activity activity, String label, String key, Runnable afterChange) {
        return of(activity, label, key,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                /*secret*/ true, afterChange);
    }

    /**
     * A value checked before it is saved. When nothing is stored, the card
     * and the dialog show {@code emptyMeans} instead.
     */
    public static CardItem checked(final Activity activity,
                                   final String label,
                                   final String key,
                                   final int inputType,
                                   final String emptyMeans,
                                   final Check check,
                                   final Runnable afterChange) {
        return CardItem.does(label, new Runnable() {
            @Override
            public void run() {
                promptChecked(activity, label, key, inputType, emptyMeans, check, afterChange);
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                // Read on every draw, so the card shows whatever is stored now.
                String value = GPersistentString.Get(key);
                if (!value.isEmpty()) {
                    return value;
                }
                // An empty emptyMeans falls back to the usual "not set" text.
                return emptyMeans.isEmpty() ? UNSET : emptyMeans;
            }
        });
    }

    /** Tidies a typed value and decides whether it is acceptable. */
    public interface Check {

        /** What the field should hold after trimming and tidying. */
        String normalise(String raw);

        /** A problem to show the operator, or {@code null} if it is fine. */
        String problem(String normalised);
    }

    private static void promptChecked(final Activity activity,
                                      final String label,
                                      final String key,
                                      final int inputType,
                                      final String emptyMeans,
                                      final Check check,
                                      final Runnable afterChange) {
        final EditText input = new EditText(activity);
        input.setInputType(inputType);
        String current = GPersistentString.Get(key);
        // When nothing is stored the field starts with emptyMeans, so saving it unchanged stores
        // that text, after normalise, in place of the empty value.
        input.setText(current.isEmpty() ? emptyMeans : current);
        // Puts the cursor after the existing text.
        input.setSelection(input.getText().length());

        /* Insets apart from the window edge, or the field sits against the title. */
        FrameLayout box = new FrameLayout(activity);
        // setPadding takes pixels, left, top, right, bottom.
        box.setPadding(48, 24, 48, 0);
        box.addView(input);

        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle(label)
                .setView(box)
                .setPositiveButton("Shrani", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // problem sees the normalised value, and that same value is what gets
                        // stored.
                        String value = check.normalise(input.getText().toString());
                        String problem = check.problem(value);
                        // On a problem nothing is stored and afterChange does not run.
                        if (problem != null) {
                            Utility.showWarningDialog(activity, problem);
                            return;
                        }
                        GPersistentString.Set(key, value);
                        if (afterChange != null) {
                            afterChange.run();
                        }
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /** Six dots, so the length itself reveals nothing. */
    private static final String HIDDEN = "••••••";
    private static final String UNSET = "Ni nastavljeno";

    private static CardItem of(final Activity activity,
                               final String label,
                               final String key,
                               final int inputType,
                               final boolean secret,
                               final Runnable afterChange) {
        return CardItem.does(label, new Runnable() {
            @Override
            public void run() {
                prompt(activity, label, key, inputType, afterChange);
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                String value = GPersistentString.Get(key);
                if (value.isEmpty()) {
                    return UNSET;
                }
                // secret changes only the subtitle; prompt is not given the flag.
                return secret ? HIDDEN : value;
            }
        });
    }

    private static void prompt(final Activity activity,
                               final String label,
                               final String key,
                               final int inputType,
                               final Runnable afterChange) {
        final EditText input = new EditText(activity);
        input.setInputType(inputType);
        // Unlike promptChecked, the field starts with the stored value as it is, empty included.
        input.setText(GPersistentString.Get(key));
        input.setSelection(input.getText().length());

        /* Insets apart from the window edge, or the field sits against the title. */
        FrameLayout box = new FrameLayout(activity);
        box.setPadding(48, 24, 48, 0);
        box.addView(input);

        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle(label)
                .setView(box)
                .setPositiveButton("Shrani", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed before storing, so whitespace alone becomes empty and reads as
                        // not set. "  7 " is stored as "7".
                        GPersistentString.Set(key, input.getText().toString().trim());
                        if (afterChange != null) {
                            afterChange.run();
                        }
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }
}
