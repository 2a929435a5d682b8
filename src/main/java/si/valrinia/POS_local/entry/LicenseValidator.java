package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LicenseValidator {

    /**
     * The message shown when there is no valid licence -- where the date is empty, or in a form
     * that is not a date.
     */
    public static final String NO_VALID_LICENSE_MESSAGE = "Na žalost nimate veljavne licence. Prosimo kontaktirajte podporo Valrinia.";

    private Activity activity = null;
    int warnNDaysBefore = 0;

    /**
     * Creates a new {@link LicenseValidator}
     * @param activity An activity to perform operations on.
     * @param warn_n_days_before Warn user when in 'warn_n_days_before' days their licence expires. Details described in {@link LicenseValidator#validateLicense(String, Runnable)}.
     */
    public LicenseValidator(Activity activity, int warn_n_days_before) {
        this.activity = activity;
        this.warnNDaysBefore = warn_n_days_before;
        // The dateFormat initializer runs before this body even though it is declared below.
        // Non-lenient parsing rejects fields such as month 13 instead of rolling them over.
        dateFormat.setLenient(false);
    }

    /**
     * Validates user licence: <br/>
     *     1. checks if licence has expired <br/>
     *     2. if user licence expires in @warn_n_days_before user is
     *        presented a dialog, a notification that the licence expires soon.
     *        NOTE: In that case runOnSuccess is called only after the user presses the positive button in the dialog.
     *
     * @param licenseDate Licence expiration date in the form yyyy-MM-dd.
     * @param runOnSuccess Code to pass as a lambda function to call when licence is determined valid.
     * @throws Exception Thrown when user licence is invalid.
     */
    public void validateLicense(String licenseDate, final Runnable runOnSuccess) throws Exception {
        // Null, blank or non-date text all fail with NO_VALID_LICENSE_MESSAGE.
        Date licenseExpiration = parseLicense(licenseDate);
        // The date parses to midnight starting that day, so a licence dated today already counts
        // as expired.
        if (isExpired(licenseExpiration)) throw new Exception("Licenca vam je potekla!");
        // Example: with 10 days, a date less than ten days from this moment triggers the warning.
        if (isExpiringSoon(licenseExpiration, warnNDaysBefore)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onNDaysBeforeLicenseFailure(warnNDaysBefore, runOnSuccess);
                }
            });
            // runOnSuccess is not called here; only the dialog's positive button calls it, later
            // and on a new thread.
            return;
        }
        runOnSuccess.run();
    }

    /**
     * Takes string passed in and tries to parse it.
     *
     * @param licenseExpiration string
     * @return Date type
     * @throws Exception Thrown when parsing failed.
     */
    private Date parseLicense(String licenseExpiration) throws Exception {
        Date date;
        if (licenseExpiration == null) throw new Exception(NO_VALID_LICENSE_MESSAGE);
        if (licenseExpiration.trim().isEmpty()) throw new Exception(NO_VALID_LICENSE_MESSAGE);
        try {
            date = parseDate(licenseExpiration.trim());
        } catch (ParseException e) {
            throw new Exception(NO_VALID_LICENSE_MESSAGE);
        }
        return date;
    }

    /**
     * Dateformat variable that will parse the date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);


    /**
     * Tries to parse {@param dateString} as date.
     *
     * @param dateString date in String
     * @return Date type
     * @throws ParseException
     */
    private Date parseDate(String dateString) throws ParseException {
        // SimpleDateFormat is not thread-safe; each validator keeps its own instance.
        return dateFormat.parse(dateString);
    }

    /**
     * Checks if licence has expired or not.
     * Compares {@param dateToCheck} to current time.
     *
     * @param dateToCheck Date to check up on. @returns True or false.
     */
    private boolean isExpired(Date dateToCheck) {
        Date currentDate = new Date();
        boolean expired = false;
        // Strictly before: a date equal to the current moment is not yet expired.
        if (dateToCheck.before(currentDate)) {
            expired = true;
        }
        return expired;
    }

    /**
     * Checks if licence will expired in {@param days} days.
     *
     * @param dateToCheck date to check.
     * @param days target days till.
     */
    private boolean isExpiringSoon(Date dateToCheck, int days) {
        boolean expiringSoon = false;
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Whole days are added to the current moment, so the window ends at this time of day, not
        // at midnight.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        if (dateToCheck.before(calendar.getTime())) {
            // Expired dates are kept out so they are never reported as expiring soon.
            if (!isExpired(dateToCheck)) expiringSoon = true;
        }
        return expiringSoon;
    }

    /**
     * Dialog to show when the licence user is logged in with will expire in {@param warn_n_days_before} days.
     *
     * @param runOnSuccess Code to pass as a lambda function to call when licence is determined valid.
     * @param warn_n_days_before see {@link #LicenseValidator(Activity, int)}.
     */
    private void onNDaysBeforeLicenseFailure(int warn_n_days_before, final Runnable runOnSuccess) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // runOnSuccess runs on a new thread, not on the UI thread where the click
                        // arrives.
                        Thread th =
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnSuccess.run();
                                    }
                                });
                        th.start();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining leaves runOnSuccess uncalled, so entry stops here.
                        dialogInterface.dismiss();
                        Toast.makeText(activity,
                                "Vstop v aplikacijo je bil preklican.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // The message names the configured number of days, not the days actually left.
        String msg = "Opozorilo: Čez " + warn_n_days_before + " dni vam bo potekla licenca za aplikacijo. ";
        msg += "Po temu uporaba aplikacije ne bo mogoča do obnovitve licence.";
        msg += " Ali vstopim v aplikacijo?";
        // Not cancelable, so only the two buttons close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg)
                .setPositiveButton("DA", onClickListener)
                .setNegativeButton("NE", onClickListener).setCancelable(false);
        builder.create().show();
    }

}
