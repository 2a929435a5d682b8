package si.valrinia.POS_local.entry;

import android.app.Activity;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.error_handling.Utility;

/**
 * Decides whether this copy of the application is entitled to run.
 *
 * The licence file is downloaded from the server; when no usable licence comes from it, the
 * copy stored on the device is used instead. A licence downloaded from the server replaces
 * the stored copy. The licence date is then validated.
 */
public class LicenceCheck {

    public static final String CACHE_KEY = "licenca";

    private static final String LICENCE_FILE = "license.txt";

    /** How long to wait for the server when a stored licence can be used instead. */
    private static final int WAIT_SECONDS = 10;

    /** How many days before expiry the user is warned. */
    private static final int WARN_N_DAYS_BEFORE = 10;

    private static final String NOT_ISSUED_MESSAGE = "Na žalost nimate veljavne licence. Prosimo kontaktirajte podporo Valrinia.";
    private static final String UNREACHABLE_MESSAGE = "Licence ni bilo mogoče preveriti in na napravi ni shranjene. "
            + "Preverite internetno povezavo in poskusite znova.";

    private final Activity activity;
    private final IDataAccessor accessor;

    public LicenceCheck(Activity activity, IDataAccessor accessor) {
        this.activity = activity;
        this.accessor = accessor;
    }

    /**
     * Checks the licence on a background thread and runs {@code onGranted} on the UI thread once
     * it is valid; otherwise an error dialog is shown.
     */
    public void check(final Runnable onGranted) {
        // The check runs off the UI thread because, with no stored licence, the download is waited
        // for without a time limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    decideAndValidate(onGranted);
                }
                catch (final Exception ex) {
                    // Any failure closes the progress display and shows the exception message;
                    // this covers the refusals below and an expired or unreadable date.
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showErrorDialog(activity, ex.getMessage(), ex);
                        }
                    });
                }
            }
        }).start();
    }

    private void decideAndValidate(Runnable onGranted) throws Exception {
        String cached = GPersistentString.Get(CACHE_KEY);

        // A blank stored licence counts as none, so the download is waited for to the end.
        boolean hasCached = cached != null && !cached.trim().isEmpty();
        String downloaded = download(hasCached);

        // downloaded is null when no answer came and empty when the server has no file; the policy
        // uses that difference to pick the refusal message.
        LicencePolicy.Decision decision = LicencePolicy.decide(downloaded, cached);

        if (decision.outcome == LicencePolicy.Outcome.NOT_ISSUED) {
            throw new Exception(NOT_ISSUED_MESSAGE);
        }
        if (decision.outcome == LicencePolicy.Outcome.UNREACHABLE) {
            throw new Exception(UNREACHABLE_MESSAGE);
        }

        /* Only a licence fresh from the server replaces the stored copy. */
        if (decision.outcome == LicencePolicy.Outcome.FROM_SERVER) {
            GPersistentString.Set(CACHE_KEY, decision.licence);
        }

        // Only the date of the parsed file is passed on to validation here.
        LicenceFile file = LicenceFile.parse(decision.licence);

        new LicenseValidator(activity, WARN_N_DAYS_BEFORE).validateLicense(file.date, new Runnable() {
            @Override
            public void run() {
                // validateLicense may call back on this thread or, after the expiry warning, on a
                // new one; onGranted is always moved to the UI thread.
                activity.runOnUiThread(onGranted);
            }
        });
    }

    /**
     * Downloads the licence file on a separate thread.
     *
     * Waits at most WAIT_SECONDS when there is a licence on the device to fall back to, and as
     * long as it takes otherwise. Returns null when no answer came in time.
     */
    private String download(boolean hasCached) {
        // One-element arrays let the inner thread hand back its result; finished tells a finished
        // download apart from one still running, since both may leave null.
        final String[] result = new String[1];
        final boolean[] finished = new boolean[1];

        Thread download = new Thread(new Runnable() {
            @Override
            public void run() {
                String downloaded = downloadBlocking();
                synchronized (result) {
                    result[0] = downloaded;
                    finished[0] = true;
                }
            }
        });
        // Daemon, so a download that outlives the wait does not keep the process alive; its late
        // result is dropped.
        download.setDaemon(true);
        download.start();

        try {
            if (hasCached) {
                // WAIT_SECONDS * 1000L gives 10000 ms; the long literal keeps the product a long.
                download.join(WAIT_SECONDS * 1000L);
            }
            else {
                download.join();
            }
        }
        catch (InterruptedException ex) {
            // Interruption ends the wait early; the flag is restored and whatever has arrived so
            // far is used.
            Thread.currentThread().interrupt();
        }

        synchronized (result) {
            // An unfinished download gives null, the same as a connection failure, so the stored
            // licence is used.
            return finished[0] ? result[0] : null;
        }
    }

    /** Returns the licence text, an empty string when the server has none, or null when it could not be reached. */
    private String downloadBlocking() {
        try {
            String downloaded = accessor.DownloadFile(LICENCE_FILE);
            // A null from the server counts as "no licence file", not as "unreachable".
            return downloaded == null ? "" : downloaded;
        }
        /* The server has no licence file for this installation. */
        catch (KeyDoesntExistException ex) {
            return "";
        }
        catch (Exception ex) {
            // Any other failure counts as no answer at all.
            return null;
        }
    }
}
