package si.valrinia.POS_local.till;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The three forms of an order-line quantity: read leniently from a cell ("1,5" or "1.5"), stored as a
 * plain decimal with '.' ("1.5", "2"), and shown on receipts with a decimal comma ("1,5", "2").
 */
public final class Quantity {

    /** Quantities are kept to hundredths, like the sent-line lock and the export. */
    private static final int SCALE = 2;

    private Quantity() {
    }

    /** "1,5", "1.5" and "1.234,5" read as numbers; null or blank is 0; other text throws NumberFormatException. */
    public static BigDecimal parse(String text) {
        String s = text == null ? "" : text.trim();
        if (s.isEmpty()) return BigDecimal.ZERO;
        // With a decimal comma any dot is a thousands separator.
        if (s.indexOf(',') >= 0) s = s.replace(".", "").replace(',', '.');
        return new BigDecimal(s);
    }

    /** {@code value} rounded half up to the stored precision. */
    public static BigDecimal round(BigDecimal value) {
        return value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /** The stored form: rounded, no trailing zeros, no exponent ("2", "1.5"). */
    public static String stored(BigDecimal value) {
        return round(value).stripTrailingZeros().toPlainString();
    }

    /** The receipt form: the stored form with a decimal comma ("1,5"). */
    public static String shown(BigDecimal value) {
        return stored(value).replace('.', ',');
    }

    /** The receipt form of a quantity cell; text that isn't a number is shown as it is. */
    public static String shown(String text) {
        try {
            return shown(parse(text));
        } catch (NumberFormatException e) {
            return text == null ? "" : text.trim();
        }
    }
}
