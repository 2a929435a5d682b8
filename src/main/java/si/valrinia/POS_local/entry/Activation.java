/*
 * Runs activation on a background thread. It opens a data session with the credential and probes
 * the account with a search. It then starts the licence check, whose success callback stores the
 * credential and runs the caller's callback. A probe failure naming a missing root key is reported
 * as wrong credentials, and any other exception from opening or starting the check is reported as
 * the service being unreachable.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.error_handling.Utility;

/**
 * Activation: checks the user's "taxNumber_password" credential, runs the licence
 * check and stores the credential once that succeeds.
 */
public class Activation {

    public interface OnActivated { void run(); }

    /**
     * Used only to see whether the account answers a search; the search results are discarded.
     */
    private static final String PROBE_TERM = "Art_";
    private static final String WRONG_CREDENTIALS_MESSAGE =
            "Davčna številka ali geslo ni pravilno. Preverite vnos in poskusite znova.";
    private static final String UNREACHABLE_MESSAGE =
            "Do Birokrata ni bilo mogoče dostopati. Preverite internetno povezavo in poskusite znova.";

    private final Activity activity;

    public Activation(Activity activity) {
        this.activity = activity;
    }

    public void go(String dataAccessCredential, OnActivated onActivated) {
        // Work runs off the calling thread, so the outcome reaches the caller only through
        // onActivated or the error dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IDataAccessor dataAccessor = SessionAccessor.open(dataAccessCredential);
                    assertAccountExists(dataAccessor);
                    new LicenceCheck(activity, dataAccessor).check(new Runnable() {
                        @Override public void run() {
                            // Storing happens only inside the licence check's success callback, so
                            // a failed check leaves any earlier stored credential unchanged.
                            GPersistentApiKey.Set(dataAccessCredential);
                            onActivated.run();
                        }
                    });
                } catch (UnknownAccountException e) {
                    fail(WRONG_CREDENTIALS_MESSAGE, e);
                } catch (Exception e) {
                    fail(UNREACHABLE_MESSAGE, e);
                }
            }
        }).start();
    }

    private static void assertAccountExists(IDataAccessor dataAccessor) throws UnknownAccountException {
        try {
            dataAccessor.Search("", PROBE_TERM);
        } catch (KeyDoesntExistException missing) {
            // A missing "root" key means the credential is not recognised.
            if (missing.getMessage() != null && missing.getMessage().contains("root")) {
                throw new UnknownAccountException(missing.getMessage());
            }
        } catch (Exception unreachable) {
            // Other failures are not treated as a wrong credential.
        }
    }

    /**
     * Closes the progress display before showing the dialog; both touch views, hence the switch to
     * the UI thread.
     */
    private void fail(final String message, final Exception ex) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { ApplicationStatusDisplayer.progressClose(); Utility.showErrorDialog(activity, message, ex); }
        });
    }
}
