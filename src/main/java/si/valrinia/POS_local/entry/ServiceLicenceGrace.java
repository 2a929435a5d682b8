package si.valrinia.POS_local.entry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import si.valrinia.POS_local.data.persistent.GPersistentString;

// Writes an expiry date a grace period from now into the stored licence.
public final class ServiceLicenceGrace {
    public static final int GRACE_DAYS = 30;

    private static final String LICENCE_FORMAT = "yyyy-MM-dd";

    private ServiceLicenceGrace(){}

    /**
     * Replaces the date inside the stored "licenca" value with today plus GRACE_DAYS. Calendar
     * rolls over month and year ends.
     */
    public static void grant(){
        Calendar deadline = Calendar.getInstance();
        deadline.add(Calendar.DAY_OF_MONTH, GRACE_DAYS);
        // Locale.ROOT keeps the digits and the pattern independent of the device locale.
        String date = new SimpleDateFormat(LICENCE_FORMAT, Locale.ROOT).format(deadline.getTime());
        GPersistentString.Set("licenca", 
        		LicenceFile.withDate(GPersistentString.Get("licenca"), date));
    }

    // Expiry date a grace period from now, in the licence date format.
    public static String expiryDate(){
        Calendar deadline = Calendar.getInstance();
        deadline.add(Calendar.DAY_OF_MONTH, GRACE_DAYS);
        return new SimpleDateFormat(LICENCE_FORMAT, Locale.ROOT).format(deadline.getTime());
    }
}
