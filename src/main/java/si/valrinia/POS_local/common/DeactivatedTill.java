/*
 * Gates actions on an active licence and explains the block with a styled dialog.
 */
package si.valrinia.POS_local.common;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public final class DeactivatedTill {

    public static final String TITLE = "Blagajna je deaktivirana";
    public static final String MESSAGE = "Izdajanje računov, dobavnic in storna ter registracija poslovnega prostora so onemogočeni. "
                                        + "Za ponovno aktivacijo kontaktirajte podporo Valrinia.";

    public static final float MUTED_ALPHA = 0.4f;

    private DeactivatedTill() {}

    /**
     * Returns true after showing the dialog when the licence is inactive, so callers can stop
     * there; an active licence passes without any dialog.
     */
    public static boolean blocks(Activity activity) {
        if (Licence.isActive()) return false;
        explain(activity);
        return true;
    }

    /** Shows a dialog explaining that the till is deactivated. */
    public static void explain(Activity activity) {
        // The OK button has no listener, so it only closes the dialog.
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setPositiveButton("V redu", null)
                .create());
    }
}
