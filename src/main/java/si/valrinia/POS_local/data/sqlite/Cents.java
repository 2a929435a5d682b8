package si.valrinia.POS_local.data.sqlite;

/**
 * Conversion between euro amount strings and whole numbers of cents.
 */
public final class Cents {

    private Cents() {
    }

    /**
     * Parse a euro amount string into cents, rounding to the nearest cent.
     * Accepts a comma or a dot as the decimal separator and drops every other character
     * except digits and the minus sign; blank or unparseable input yields zero.
     */
    public static long parse(String value) {
        if (value == null) {
            return 0L;
        }
        String trimmed = value.replace(",", ".").replaceAll("[^\\d.\\-]", "");
        if (trimmed.isEmpty() || "-".equals(trimmed) || ".".equals(trimmed)) {
            return 0L;
        }
        try {
            return Math.round(Double.parseDouble(trimmed) * 100.0);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /** Render a cent amount as a euro string with two decimals and a comma separator. */
    public static String format(long cents) {
        long magnitude = Math.abs(cents);
        return (cents < 0 ? "-" : "") + (magnitude / 100) + "," + String.format("%02d", magnitude % 100);
    }
}
