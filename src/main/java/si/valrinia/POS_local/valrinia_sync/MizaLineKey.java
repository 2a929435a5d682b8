package si.valrinia.POS_local.valrinia_sync;

import java.math.BigDecimal;
import java.math.RoundingMode;

import si.valrinia.POS_local.data.sqlite.Cents;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * A line's identity on the ticket: article, net unit price and comment.
 * Two lines with the same key are the same item on the ticket.
 */
public final class MizaLineKey {

    // Separator between key parts, a character that does not occur in the values.
    private static final String SEP = String.valueOf((char) 1);

    private MizaLineKey() {
    }

    /** The ticket key of a Valrinia line: article, net unit, comment. */
    public static String of(MizaState.MizaLine line) {
        if (line == null) {
            // A null line and a null row both give "", so they share one key.
            return "";
        }
        return of(line.articleCode, line.unitPriceCents,
                line.discountPct, line.comment);
    }

    /** The ticket key of a POS line (columns: 0 code, 2 price, 9 discount, 8 comment). */
    public static String of(Row row) {
        if (row == null) {
            return "";
        }
        return of(OrderLines.get(row, 0),
                Cents.parse(OrderLines.get(row, 2)),
                number(OrderLines.get(row, 9)),
                OrderLines.get(row, 8));
    }

    /**
     * By comment too: the same article with different comments gives different lines.
     */
    public static String of(String articleCode,
                            long unitPriceCents,
                            double discountPct,
                            String comment) {
        // Example: code "A1", 1000 cents at 10 % and no comment give "A1", 900 and "" joined by
        // SEP. A POS line at 900 net has the same key as a Valrinia line at 1000 less 10 %.
        return nullToEmpty(articleCode)
                + SEP + netCents(unitPriceCents, discountPct)
                + SEP + nullToEmpty(comment);
    }

    /** What remains after the discount, in cents. */
    public static long netCents(long unitPriceCents, double discountPct) {
        // No discount, or a negative one, leaves the price as it is. 100 % or more gives 0, never
        // a negative price.
        if (discountPct <= 0) {
            return unitPriceCents;
        }
        if (discountPct >= 100) {
            return 0;
        }
        // BigDecimal keeps the result free of double rounding error, and halves round up. For
        // example, 999 at 15 % is 849.15, which gives 849, and 333 at 50 % is 166.5, which gives
        // 167.
        return BigDecimal.valueOf(unitPriceCents)
                .multiply(BigDecimal.valueOf(100).subtract(BigDecimal.valueOf(discountPct)))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP)
                .longValue();
    }

    /** What remains after the discount, in cents, for a POS line. */
    public static long netCents(Row row) {
        return netCents(
                Cents.parse(OrderLines.get(row, 2)),
                number(OrderLines.get(row, 9)));
    }

    /**
     * A number from a stored line; a decimal comma is accepted. Anything unreadable is 0.
     */
    public static double number(String text) {
        if (text == null) {
            return 0;
        }
        // "1,5" reads as 1.5, but "1.234,5" becomes "1.234.5" and so reads as 0.
        String normalized = text.replace(",", ".").trim();
        if (normalized.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
