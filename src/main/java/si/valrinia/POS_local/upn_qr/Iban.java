package si.valrinia.POS_local.upn_qr;

import java.math.BigInteger;

/**
 * IBAN checking and formatting. The account number is checked the same way
 * a bank checks it.
 */
public final class Iban {

    private static final int SLOVENIAN_LENGTH = 19;
    private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

    private Iban() {
    }

    /** Whitespace removed and upper-cased, so differently typed forms of one account compare equal. */
    public static String normalise(String iban) {
        // Null gives "", which then fails every length check.
        if (iban == null) {
            return "";
        }
        return iban.replaceAll("\\s+", "").toUpperCase();
    }

    /**
     * A Slovenian IBAN: the country is fixed, the length is fixed, and the
     * checksum (ISO 7064, mod 97) has to come out one.
     */
    public static boolean isValidSlovenian(String iban) {
        String n = normalise(iban);
        // 19 characters: "SI", two check digits and fifteen digits. Only the country letters may
        // be non-digits.
        if (n.length() != SLOVENIAN_LENGTH || !n.startsWith("SI")) {
            return false;
        }
        for (int i = 2; i < n.length(); i++) {
            if (!Character.isDigit(n.charAt(i))) {
                return false;
            }
        }
        return checksumHolds(n);
    }

    /**
     * Move the country and check digits to the end, read letters as two
     * digits (A=10 ... Z=35), and the whole number mod 97 must be 1.
     */
    static boolean checksumHolds(String iban) {
        // Needs at least four characters. isValidSlovenian makes sure of nineteen before it calls
        // this.
        String moved = iban.substring(4) + iban.substring(0, 4);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < moved.length(); i++) {
            char c = moved.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (c >= 'A' && c <= 'Z') {
                // The int is appended as decimal text, so 'S' adds "28" and 'I' adds "18".
                digits.append(c - 'A' + 10);
            } else {
                return false;
            }
        }
        // A Slovenian IBAN turns into 21 digits, too many for a long, hence BigInteger.
        return new BigInteger(digits.toString()).mod(NINETY_SEVEN).intValue() == 1;
    }

    /** The same account in groups of four characters, the way it is meant to be read. */
    public static String grouped(String iban) {
        String n = normalise(iban);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n.length(); i++) {
            // A space goes before every fourth character, so 19 characters become four groups of
            // four and one of three.
            if (i > 0 && i % 4 == 0) {
                out.append(' ');
            }
            out.append(n.charAt(i));
        }
        return out.toString();
    }
}
