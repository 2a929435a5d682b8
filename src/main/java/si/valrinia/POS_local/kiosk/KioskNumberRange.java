package si.valrinia.POS_local.kiosk;

/**
 * Range of order numbers the kiosk hands out.
 *
 * A range is a pair of numbers typed in the settings card. An empty end takes
 * its default; an end that fails to parse, a bottom below 1, or a top below
 * the bottom makes the whole range fall back to the defaults.
 */
public final class KioskNumberRange {

    public static final int DEFAULT_FROM = 101;
    public static final int DEFAULT_TO = 199;

    public final int from;
    public final int to;

    private KioskNumberRange(int from, int to) {
        this.from = from;
        this.to = to;
    }

    /** Builds a range from the two raw settings strings. */
    public static KioskNumberRange of(String from, String to) {
        return of(from, to, DEFAULT_FROM, DEFAULT_TO);
    }

    /**
     * As {@link #of(String, String)}, but with the given defaults.
     */
    public static KioskNumberRange of(String from, String to,
                                      int defaultFrom, int defaultTo) {
        int lowEnd = parse(from, defaultFrom);
        int highEnd = parse(to, defaultTo);
        // A failed parse returns -1. If it is the bottom end, the bottom is then below 1; if it is
        // the top end, the top is then below the bottom. Either way the range falls back.
        if (lowEnd < 1 || highEnd < lowEnd) {
            return new KioskNumberRange(defaultFrom, defaultTo);
        }
        return new KioskNumberRange(lowEnd, highEnd);
    }

    /**
     * The number after {@code last}: {@code from} when {@code last} lies
     * outside the range or is its top end; the next number otherwise.
     */
    public int following(int last) {
        // With 101..199: 150 gives 151, 199 gives 101, and 0 or 250 gives 101. A number left over
        // from an earlier range restarts at the bottom.
        if (last < from || last >= to) {
            return from;
        }
        // last is below to here, so adding one cannot overflow.
        return last + 1;
    }

    private static int parse(String raw, int defaultValue) {
        if (raw == null || raw.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            // The -1 sentinel is below 1 and below any valid bottom end, so either end failing
            // rejects the whole range.
            return -1;
        }
    }
}
