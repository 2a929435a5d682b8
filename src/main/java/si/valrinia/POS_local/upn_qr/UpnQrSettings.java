package si.valrinia.POS_local.upn_qr;

import java.util.Map;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;

/**
 * The UPN QR settings, read the same way everywhere a decision is made about them.
 */
public final class UpnQrSettings {

    /** The persistence prefix shared by every key. */
    public static final String PREFIX = "upn_qr_";

    public static final String IBAN = PREFIX + "iban";
    public static final String KODA_NAMENA = PREFIX + "koda_namena";
    public static final String DNI_VALUTE = PREFIX + "dni_valute";
    public static final String VKLOP = PREFIX + "vklop";
    public static final String NACIN_PLACILA = PREFIX + "nacin_placila";

    /** Keys of the invoice header fields that describe the recipient. */
    private static final String HEADER_NAME = "Ime podjetja";
    private static final String HEADER_ADDRESS = "Naslov";
    private static final String HEADER_POST_CODE = "Poštna številka";
    private static final String HEADER_CITY = "Mesto";

    /** Purpose code used when none is set. */
    public static final String DEFAULT_KODA_NAMENA = "GDSV";
    /** Payment method that triggers the code when none is set. */
    public static final String DEFAULT_NACIN_PLACILA = "TRR";

    /** Days until due when none are set. */
    public static final int DEFAULT_DNI_VALUTE = 8;
    private static final int MAX_DNI_VALUTE = 365;
    private UpnQrSettings() {
    }

    public static boolean isOn() {
        // Only the exact text "true" turns the code on; anything else, "TRUE" included, leaves it
        // off.
        return "true".equals(GPersistentString.Get(VKLOP));
    }

    /** Normalised, so that what is stored is simply the account number. */
    public static String iban() {
        return Iban.normalise(GPersistentString.Get(IBAN));
    }

    public static String purposeCode() {
        // Case and spaces do not matter: " gdsv " reads as "GDSV". An empty value falls back to
        // the default.
        String kod = GPersistentString.Get(KODA_NAMENA).trim().toUpperCase();
        return kod.isEmpty() ? DEFAULT_KODA_NAMENA : kod;
    }

    public static int daysDue() {
        Integer days = parseDays(GPersistentString.Get(DNI_VALUTE));
        return days == null ? DEFAULT_DNI_VALUTE : days;
    }

    /** The number of days, or null when the text is not a whole number from 0 to 365. */
    public static Integer parseDays(String value) {
        // Any exception, from null or from non-numeric text, gives null. 0 and 365 are accepted;
        // -1 and 366 are not.
        try {
            int days = Integer.parseInt(value.trim());
            if (days >= 0 && days <= MAX_DNI_VALUTE) {
                return days;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPurposeCode(String kod) {
        // Exactly four letters A to Z after trimming and upper-casing. Digits and Slovenian
        // letters fail.
        return kod != null && kod.trim().toUpperCase().matches("[A-Z]{4}");
    }

    public static String triggerMethod() {
        String method = GPersistentString.Get(NACIN_PLACILA);
        // The stored method is compared as stored, without trimming or a change of case, unlike
        // the purpose code.
        return method.isEmpty() ? DEFAULT_NACIN_PLACILA : method;
    }

    public static void setTriggerMethod(String method) {
        GPersistentString.Set(NACIN_PLACILA, method);
    }

    /**
     * Cash, cards and the dispatch note never trigger the code, whatever was saved.
     */
    public static boolean isTrigger(String method) {
        // The exclusions come first, so a saved trigger of "Gotovina", "Kartica" or "Dobavnica"
        // still never triggers.
        if (method == null || "Gotovina".equals(method)
                || "Kartica".equals(method)
                || "Dobavnica".equals(method)) {
            return false;
        }
        return triggerMethod().equals(method);
    }

    /** The recipient, read fresh at every bill so that a changed name is the name on the next one. */
    public static UpnQrRecipient recipient() {
        Map header = PersistentMap.Get("persistInvoiceHeaderContent");
        String posta = value(header, HEADER_POST_CODE);
        String mesto = value(header, HEADER_CITY);
        // Post code and city are joined: "1000" and "Ljubljana" give "1000 Ljubljana". Either one
        // alone comes out without a stray space, and both empty give "".
        return new UpnQrRecipient(
                value(header, HEADER_NAME),
                value(header, HEADER_ADDRESS),
                (posta + " " + mesto).trim(),
                iban(),
                purposeCode());
    }

    /**
     * What stops a bill from carrying a code, in the words written to the log,
     * or null when nothing does.
     */
    public static String problem() {
        UpnQrRecipient recipient = recipient();
        // Only the first problem found is returned. An empty IBAN is caught before the validity
        // check, so the log tells the two apart.
        if (recipient.name.isEmpty()) {
            return "v glavi računa ni imena podjetja";
        }
        if (recipient.address.isEmpty()) {
            return "v glavi računa ni naslova";
        }
        if (recipient.city.isEmpty()) {
            return "v glavi računa ni pošte in kraja";
        }
        if (recipient.iban.isEmpty()) {
            return "IBAN prejemnika ni vpisan";
        }
        if (!Iban.isValidSlovenian(recipient.iban)) {
            return "IBAN " + recipient.iban + " ni veljaven";
        }
        if (!isPurposeCode(recipient.purposeCode)) {
            return "koda namena " + recipient.purposeCode + " ni veljavna";
        }
        return null;
    }

    private static String value(Map<String, String> header, String key) {
        // A missing header map reads as all-empty fields, which problem() then reports.
        if (header == null) {
            return "";
        }
        String value = header.get(key);
        // the code is built from single lines
        return value == null ? "" : value.replace('\n', ' ').trim();
    }
}
