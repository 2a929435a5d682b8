package si.valrinia.POS_local.upn_qr;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.data.sqlite.migration.Money;

/**
 * The lines of the UPN QR payment form. Every line is one field and the
 * order is the contract: a bank reads each position as a fixed field.
 */
public final class UpnQrContent {

    /** Always. A code beginning with anything else is not UPN QR. */
    private static final String HEADER = "UPNQR";

    /** All lines, the closing length line included. */
    public static final int FIELDS = 20;

    /** Field positions within the content. */
    public static final int AMOUNT = 8;
    public static final int PURPOSE_CODE = 11;
    public static final int PURPOSE = 12;
    public static final int DUE_DATE = 13;
    public static final int RECIPIENT_IBAN = 14;
    public static final int REFERENCE = 15;
    public static final int RECIPIENT_NAME = 16;
    public static final int RECIPIENT_ADDRESS = 17;
    public static final int RECIPIENT_CITY = 18;

    /** The amount field is 11 characters wide, whatever the amount. */
    static final int AMOUNT_DIGITS = 11;

    /** 33 letters: single-byte in ISO 8859-2, so a name counted here fits there. */
    static final int NAME_MAX = 33;
    static final int ADDRESS_MAX = 33;
    static final int CITY_MAX = 33;
    static final int PURPOSE_CODE_MAX = 4;
    static final int PURPOSE_MAX = 42;
    static final int REFERENCE_MAX = 26;

    /** Largest payload size in bytes. */
    public static final int MAX_BYTES = 411;

    /** The reference model every reference starts with. */
    public static final String REFERENCE_MODEL = "SI00";

    /** Format of the due date field. */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    /** The character set of the payload. */
    public static final Charset CHARSET = Charset.forName("ISO-8859-2");

    private UpnQrContent() {
    }

    /**
     * @param totalEur            amount due
     * @param arsInvoiceNumber    the merchant's own number for this invoice, without
     *                            the year that turns it into a reference
     * @param purposeName         the purpose text; when blank, the invoice number is used
     * @param invoiceYear         the year of the date printed on the invoice
     * @param dueDate             the payment due date
     * @param recipient           the (fixed) recipient details
     */
    public static String of(double totalEur,
                            String arsInvoiceNumber,
                            String purposeName,
                            int invoiceYear,
                            Date dueDate,
                            UpnQrRecipient recipient) {
        // Hyphens are dropped: "24-00012" becomes "2400012", used in both the reference and the
        // fallback purpose. All checks run before anything is built, so bad input throws and no
        // partial content is returned.
        String number = arsInvoiceNumber == null ? "" : arsInvoiceNumber.replace("-", "").trim();
        if (number.isEmpty()) {
            // the reference cannot be built without a number
            throw new IllegalArgumentException("Račun nima številke.");
        }
        long cents = Money.toCents(totalEur);
        if (cents < 0) {
            throw new IllegalArgumentException("Znesek je negativen: " + totalEur);
        }
        // of() takes any recipient, so it checks the IBAN itself and does not rely on the caller
        // having done so.
        if (!Iban.isValidSlovenian(recipient.iban)) {
            throw new IllegalArgumentException("IBAN ni veljaven: " + recipient.iban);
        }

        // the last line, the length, is appended after the others
        List<String> fields = new ArrayList<>(Collections.nCopies(FIELDS - 1, ""));
        // Positions not set below (1 to 7, 9 and 10) stay empty lines, so every field keeps its
        // position.
        fields.set(0, HEADER);
        fields.set(AMOUNT, amountField(cents));
        // Each value is cut to its maximum. The purpose keeps 42 characters, of which the "Plačilo
        // računa " prefix takes 15, leaving 27 for the name.
        fields.set(PURPOSE_CODE, field(recipient.purposeCode, PURPOSE_CODE_MAX));
        fields.set(PURPOSE, field(purpose(purposeName == null || purposeName.trim().isEmpty()
                ? number : purposeName.trim()), PURPOSE_MAX));
        // A new formatter for each call, since SimpleDateFormat is not thread-safe. Locale.ROOT
        // keeps the digits plain.
        fields.set(DUE_DATE, new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).format(dueDate));
        fields.set(RECIPIENT_IBAN, Iban.normalise(recipient.iban));
        // Number 2400012 gives "SI002400012-" followed by the year. Anything past 26 characters is
        // cut.
        fields.set(REFERENCE, field(reference(number, invoiceYear), REFERENCE_MAX));
        fields.set(RECIPIENT_NAME, field(recipient.name, NAME_MAX));
        fields.set(RECIPIENT_ADDRESS, field(recipient.address, ADDRESS_MAX));
        fields.set(RECIPIENT_CITY, field(recipient.city, CITY_MAX));

        // Every field ends in a newline, and the length line counts all nineteen lines, newlines
        // included: nineteen empty lines would give "019". In ISO 8859-2 each character is one
        // byte.
        StringBuilder content = new StringBuilder();
        for (String field : fields) {
            content.append(field).append('\n');
        }
        // the last line is the length of everything above it, so it can
        // only be counted once everything above it has been written down
        content.append(String.format(Locale.ROOT, "%03d", content.length()))
                .append('\n');
        return content.toString();
    }

    /** The code's lines, for anything that wants to read a slip without a scanner. */
    public static String[] fields(String content) {
        // The -1 keeps trailing empty strings, so the result has FIELDS + 1 entries (the last one
        // empty) and every index matches the constants.
        return content.split("\n", -1);
    }

    /** The invoice date moved forward by the given number of days. */
    public static Date dueDate(Date invoiceDate, int daysDue) {
        // Calendar rolls past the end of a month or year as needed. Zero days gives the invoice
        // date itself, in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(invoiceDate);
        cal.add(Calendar.DAY_OF_MONTH, daysDue);
        return cal.getTime();
    }

    /** The amount in cents, padded with leading zeros to eleven digits. */
    static String amountField(long cents) {
        // 1234567 cents gives "00001234567". Twelve or more digits, 100000000000 cents and up, are
        // refused.
        String s = Long.toString(cents);
        if (s.length() > AMOUNT_DIGITS) {
            throw new IllegalArgumentException("Znesek je prevelik za UPN: " + cents);
        }
        StringBuilder out = new StringBuilder();
        for (int i = s.length(); i < AMOUNT_DIGITS; i++) {
            out.append('0');
        }
        return out.append(s).toString();
    }

    static String purpose(String itemName) {
        // Not cut here; field() trims the whole text to PURPOSE_MAX afterwards.
        return "Plačilo računa " + itemName;
    }

    /**
     * "SI00" + invoice number + "-" + year: the number the register uses
     * without its separators, plus the year from the invoice date.
     */
    static String reference(String arsInvoiceNumber, int invoiceYear) {
        return REFERENCE_MODEL + arsInvoiceNumber + "-" + invoiceYear;
    }

    /** A single line, trimmed and cut to at most {@code max} characters. */
    static String field(String value, int max) {
        if (value == null) {
            return "";
        }
        // A line break inside a value would shift every later field, so it becomes a space.
        String v = value.replace('\r', ' ').replace('\n', ' ').trim();
        if (v.length() <= max) {
            return v;
        }
        // Trimmed again because the cut can end on a space.
        return v.substring(0, max).trim();
    }
}
