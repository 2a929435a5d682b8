/*
 * Walks the user through closing the registered business premise as a chain of steps: stored-state
 * checks, a background check for unfiscalized invoices, a confirmation, a password or service-code
 * dialog, and finally a background call to PremiseClosure.close. Each step starts the next only
 * from a UI-thread callback. Blocking work (the invoice check, opening the certificate, the FURS
 * request) runs on plain threads and hands its result back through runOnUiThread. Cancelling any
 * dialog ends the flow with nothing stored.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEvent;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationService;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.IFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.TypedPasswordCertificate;

/**
 * The flow for closing a business premise.
 *
 * <p>Closing is irreversible, so the user must have nothing pending and accept a
 * confirmation, after which the password protecting the digital certificate is asked
 * (or the stored certificate is used after a service code).</p>
 */
public final class PremiseClosureFlow {

    private PremiseClosureFlow() { /* static helper */ }

    /** Entry point — call on the UI thread. */
    public static void start(final Activity host) {
        // PremiseClosure.close rereads the stored data and repeats the null and closed checks.
        // These early checks only spare the user the dialogs when closing could not succeed.
        FursFiscalData furs = GPersistentFursData.GetOrNull();
        if (furs == null) {
            Utility.showWarningDialog(host, "Poslovni prostor ni registriran, zato ga ni mogoče zapreti.");
            return;
        }
        if (furs.isClosed()) {
            // A closed premise stays closed; a new one is registered first.
            Utility.showWarningDialog(host, PremiseClosure.closedMessage(furs));
            return;
        }
        // The invoice check runs first, so the confirmation and password are never asked while
        // invoices are still pending.
        checkNothingIsPending(host, furs);
    }

    /** Step 1 — block while unfiscalized invoices remain; a closed premise can no longer
     *  fiscalize them. */
    private static void checkNothingIsPending(final Activity host, final FursFiscalData furs) {
        new Thread(new Runnable() {
            @Override public void run() {
                // The check runs on this worker thread. Its result is read only inside the
                // runOnUiThread callback, where dialogs may be shown.
                final FiscalizationEvent pending = FiscalizationService.checkAndHandleUnfiscalizedInvoices(host);
                host.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A failed check stops the flow rather than being treated as "nothing
                        // pending"; the user has to start again.
                        if (pending.error != null) {
                            Utility.showErrorDialog(host, "Nefiskaliziranih računov ni bilo mogoče preveriti.", pending.error);
                            return;
                        }
                        // A null or empty list counts as nothing pending. With three entries, for
                        // example, the warning reads "Na blagajni je 3 nefiskaliziranih računov"
                        // and the flow stops.
                        if (pending.unfiscallized != null && !pending.unfiscallized.isEmpty()) {
                            Utility.showWarningDialog(host,
                                    "Na blagajni je " + pending.unfiscallized.size()
                                            + " nefiskaliziranih računov. Po zaprtju poslovnega prostora jih FURS ne sprejme več,"
                                            + " zato jih najprej fiskalizirajte (Zaključi blagajno).");
                            return;
                        }
                        // The registration read in start is passed on and is used only for the
                        // premise id in the confirmation text.
                        confirm(host, furs);
                    }
                });
            }
        }).start();
    }

    /** Step 2 — confirmation; only then is the password asked. */
    private static void confirm(final Activity host, FursFiscalData furs) {
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("ZAPIRANJE DELOVNEGA MESTA")
                .setMessage("Poslovni prostor " + furs.getBusinessPremiseId() + " bo pri FURS trajno zaprt"
                        + " (oznaka zaprtja Z).\n\n"
                        + "Po zaprtju v tem poslovnem prostoru ni več mogoče izdajati računov in računov z oznako tega"
                        + " poslovnega prostora ni več mogoče posredovati davčnemu organu. Blagajna bo lahko izdajala"
                        + " račune šele po registraciji novega poslovnega prostora.\n\nAli želite nadaljevati?")
                .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { d.dismiss(); }
                })
                .setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
                    // The confirmation is dismissed before the password dialog opens, so only one
                    // dialog is on screen.
                    @Override public void onClick(DialogInterface d, int w) { d.dismiss(); askForPassword(host); }
                })
                .create();
        DialogStyle.show(dialog);
    }

    /** Step 3 — the password that unlocks the digital certificate, or a service code that
     *  uses the stored certificate instead of a typed password. */
    private static void askForPassword(final Activity host) {
        final EditText input = new EditText(host);
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Geslo potrdila");

        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("GESLO DIGITALNEGA POTRDILA")
                .setMessage("Vnesite geslo digitalnega potrdila za davčno potrjevanje računov."
                        + " Če gesla nimate, izberite Servisna koda in pokličite podporo.")
                .setView(input)
                .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { d.dismiss(); }
                })
                .setNeutralButton("Servisna koda", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        d.dismiss();
                        // close runs only from the service-code callback's onSuccess. Without it
                        // the flow simply ends after this dialog closes.
                        new ServiceModeDialog().askForServiceCode(host, new ServiceModeDialog.Callback() {
                            @Override public void onSuccess() {
                                close(host, new CertificateSource() {
                                    @Override public IFiscallizationCertificate open() throws Exception {
                                        // The stored certificate is initialized on demand inside
                                        // open. It therefore runs on the worker thread started by
                                        // close, not in this click handler.
                                        if (!PersistedFiscallizationCertificate.isInitialized()) {
                                            PersistedFiscallizationCertificate.initialize(host.getApplicationContext());
                                        }
                                        return PersistedFiscallizationCertificate.getInstance();
                                    }
                                });
                            }
                        });
                    }
                })
                .setPositiveButton("Zapri prostor", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        d.dismiss();
                        // The text is read once, at click time, and captured. The certificate is
                        // built later on the worker thread, so any exception from building it
                        // reaches the same error dialog as a FURS failure.
                        final String password = input.getText().toString();
                        close(host, new CertificateSource() {
                            @Override public IFiscallizationCertificate open() throws Exception {
                                return new TypedPasswordCertificate(host.getApplicationContext(), password);
                            }
                        });
                    }
                })
                .create();
        DialogStyle.show(dialog);
    }

    /** Supplies the signing certificate off the UI thread. */
    private interface CertificateSource {
        IFiscallizationCertificate open() throws Exception;
    }

    /** Step 4 — send the closure to FURS, then on acceptance report it and recreate the
     *  activity. */
    private static void close(final Activity host, final CertificateSource certificateSource) {
        // A non-cancellable dialog cannot be hidden by back or an outside touch while the request
        // is in flight. This keeps the user from starting a second closure.
        final AlertDialog progress = new AlertDialog.Builder(host)
                .setTitle("ZAPIRANJE DELOVNEGA MESTA")
                .setMessage("Pošiljanje zaprtja na FURS ...")
                .setCancelable(false)
                .create();
        DialogStyle.show(progress);

        new Thread(new Runnable() {
            @Override public void run() {
                Exception error = null;
                try {
                    // Opening the certificate and sending the closure share one try. Either
                    // failure lands in error and is shown the same way. The closed state is stored
                    // only inside PremiseClosure.close, after FURS accepts.
                    IFiscallizationCertificate certificate = certificateSource.open();
                    PremiseClosure.close(host.getApplicationContext(), certificate, GGlobals.IS_PRODUCTION);
                } catch (Exception e) {
                    error = e;
                }
                // The captured exception is copied into a final local so the UI-thread Runnable
                // can read it.
                final Exception result = error;
                host.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Any exception from dismissing the progress dialog is swallowed, so the
                        // result is still reported.
                        try { progress.dismiss(); } catch (Exception ignore) {}
                        if (result != null) {
                            Utility.showErrorDialog(host, "Zaprtje poslovnega prostora ni uspelo!", result);
                            return;
                        }
                        // Accepted — the premise is closed; recreate the activity once the
                        // message is dismissed.
                        FursFiscalData closed = GPersistentFursData.GetOrNull();
                        // The data is reread because PremiseClosure.close has just stored it with
                        // closedAt set. If nothing is stored, the message leaves out the premise
                        // id. For example, premise "PP1" gives "FURS je sprejel zaprtje poslovnega
                        // prostora PP1. Izdajanje ...".
                        Utility.showWarningDialog(host, new StringBuilder("FURS je sprejel zaprtje poslovnega prostora")
                                .append(closed == null ? "" : " " + closed.getBusinessPremiseId())
                                .append(". Izdajanje računov na tej blagajni ni več mogoče, dokler ne registrirate")
                                .append(" novega poslovnega prostora (Nastavitve > Fiskalizacija).").toString(),
                                new Runnable() { @Override public void run() { host.recreate(); } });
                    }
                });
            }
        }).start();
    }
}
