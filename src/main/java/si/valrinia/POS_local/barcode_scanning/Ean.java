package si.valrinia.POS_local.barcode_scanning;

/** The check digit of EAN-8, UPC-A (12), EAN-13 and GTIN-14 codes. */
public final class Ean {

    public enum Result {
        /** A code of an EAN length whose check digit matches. */
        VALID,
        /** A code of an EAN length whose check digit does not match. */
        INVALID,
        /** Not an EAN: empty, not all digits, or another length. */
        NOT_EAN
    }

    private Ean() {}

    public static Result check(String code) {
        String digits = code == null ? "" : code.trim();
        int n = digits.length();
        if ((n != 8 && n != 12 && n != 13 && n != 14) || !digits.matches("[0-9]+")) return Result.NOT_EAN;
        // Weights 3 and 1 alternate from the digit left of the check digit.
        int sum = 0;
        for (int i = n - 2, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        int check = (10 - sum % 10) % 10;
        return check == digits.charAt(n - 1) - '0' ? Result.VALID : Result.INVALID;
    }
}
