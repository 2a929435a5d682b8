package si.valrinia.POS_local.update;

/**
 * Compares dotted version numbers without ever meeting one it cannot read.
 *
 * The whole number is read and compared field by field, however many
 * fields it has.
 */
public class VersionNumber {

    private VersionNumber() { }

    /** True when {@code candidate} holds a version we can actually use. */
    public static boolean isParseable(String candidate) {
        return numericPrefix(candidate).length() > 0;
    }

    /** True when {@code candidate} is a later version than {@code current}. */
    public static boolean isNewer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }

    /**
     * -1 when {@code first} is older, 0 when they match, 1 when newer.
     *
     * Missing parts are taken as 0, so "3.0" and "3.0.0" are the same and
     * "3.0.0.1" is newer than either.  A part that is not a number stops
     * the number there (see {@link #numericPrefix(String)}).
     */
    public static int compare(String first, String second) {
        // An unreadable version parses to no fields at all, so it compares equal to "0" and to any
        // other unreadable one.
        int[] a = parse(first);
        int[] b = parse(second);
        int count = Math.max(a.length, b.length);
        for (int i = 0; i < count; i++) {
            // A missing field counts as 0. "3.1" against "3.0.9" is decided at the second field, 1
            // > 0, so 3.1 is newer.
            int aa = i < a.length ? a[i] : 0;
            int bb = i < b.length ? b[i] : 0;
            if (aa != bb) {
                return aa < bb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parse(String text) {
        String prefix = numericPrefix(text);
        if (prefix.isEmpty()) {
            return new int[0];
        }
        // The prefix never has an empty part (no leading, doubled or trailing dot), so every part
        // is digits only.
        String[] parts = prefix.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                // Only a part too large for an int gets here, such as "99999999999", and it counts
                // as 0.
                numbers[i] = 0;
            }
        }
        return numbers;
    }

    /**
     * The leading run of digits and dots, trailing dot removed.
     *
     * "3.0.1.4-rc2" gives "3.0.1.4".  For a string with no digits at all
     * the result is "", which callers read as "we do not know this version".
     */
    private static String numericPrefix(String text) {
        if (text == null) {
            return "";
        }
        String value = text.trim();
        int end = 0;
        boolean sawDigit = false;
        // "3..4" stops at the second dot and gives "3"; ".5" stops at once and gives "".
        while (end < value.length()) {
            char c = value.charAt(end);
            if (c >= '0' && c <= '9') {
                sawDigit = true;
                end++;
            } else if (c == '.' && sawDigit) {
                // a dot only counts after a digit: a leading dot,
                // or two dots in a row, is not something we read on.
                sawDigit = false;
                end++;
            } else {
                break;
            }
        }
        // a trailing dot carries no number of its own
        if (end > 0 && value.charAt(end - 1) == '.') {
            end--;
        }
        return end > 0 ? value.substring(0, end) : "";
    }
}
