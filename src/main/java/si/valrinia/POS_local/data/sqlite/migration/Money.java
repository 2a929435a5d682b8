package si.valrinia.POS_local.data.sqlite.migration;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal/string -> exact cents conversions used while walking a blob.
 * <p>
 * Amounts are converted through {@link BigDecimal} with a single half-up rounding at the cent.
 */
public final class Money {

    private Money() { }

    /**
     * Parses a money string into integer cents, rounding half-up at the cent.
     * {@code null}, blank and unparseable input are 0.
     */
    public static long parseToCents(String value) {
        BigDecimal amount = parseDecimal(value);
        // Unlike parseDecimal, a missing number is 0 here, so callers that need to tell "absent"
        // from zero test the string first.
        if (amount == null) return 0L;
        try {
            // A single rounding at the cent, e.g. "12,345" gives 12.345, then 1234.5, then 1235.
            return amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException e) {
            return 0L;    // outside the long range
        }
    }

    /**
     * Parses a decimal string accepting both comma ("0,50", "1.234,50") and dot ("12.5", "1,234.50") notation,
     * returning {@code null} when there is no number at all. When both separators appear, the last one is taken
     * as the decimal point and the other is read as grouping; a lone comma is a decimal point.
     */
    public static BigDecimal parseDecimal(String value) {
        if (value == null) return null;
        // Currency text and spaces are dropped, e.g. "12,50 EUR" becomes "12,50". A minus sign
        // anywhere but the front makes the number unparseable.
        String clean = value.trim().replaceAll("[^0-9,.\\-]", "");
        if (clean.isEmpty() || "-".equals(clean)) return null;

        int lastComma = clean.lastIndexOf(',');
        int lastDot = clean.lastIndexOf('.');
        if (lastComma >= 0 && lastDot >= 0) {
            // "1.234,50" becomes "1234.50", and "1,234.50" becomes "1234.50".
            clean = lastComma > lastDot
                ? clean.replace(".", "").replace(',', '.')
                : clean.replace(",", "");
        } else if (lastComma >= 0) {
            // A lone comma is always decimal, so "1,234" reads as 1.234, not 1234.
            clean = clean.replace(',', '.');
        }

        try {
            // Input that still holds several dots, e.g. "1.234.567", fails here and gives null.
            return new BigDecimal(clean);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Same grammar as {@link #parseDecimal} but falls back to a plain default (quantities, percentages). */
    public static double parseRate(String value, double fallback) {
        BigDecimal amount = parseDecimal(value);
        return amount == null ? fallback : amount.doubleValue();
    }

    /** Converts an amount to exact integer cents, rounding half-up. */
    public static long toCents(double amount) {
        // BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to 268 rather than
        // following the binary expansion. longValueExact throws ArithmeticException outside the
        // long range.
        return BigDecimal.valueOf(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }
}
