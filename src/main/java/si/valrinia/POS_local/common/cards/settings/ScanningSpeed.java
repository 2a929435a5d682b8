package si.valrinia.POS_local.common.cards.settings;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The stored scanning speed in milliseconds, always kept between MIN and MAX.
 */
public final class ScanningSpeed {

    private static final String KEY = "scanningSpeed";

    /** Slowest, milliseconds. */
    public static final int MAX = 5000;

    /** Fastest acceptable value, milliseconds. */
    public static final int MIN = 500;

    private ScanningSpeed() {
    }

    /** Put the stored value into GGlobals. */
    public static void load() {
        String stored = GPersistentString.Get(KEY);
        // No stored value leaves GGlobals.scaningSpeed as it is.
        if (stored.isEmpty()) return;
        try {
            // An out-of-range stored value is clamped, so 100 loads as 500.
            GGlobals.scaningSpeed = clamp(Integer.parseInt(stored));
        } catch (NumberFormatException ignored) {
            // A broken entry keeps the current value.
        }
    }

    /** Store and apply a new value. */
    public static void save(int milliseconds) {
        // Clamped before storing, so the saved value is always between MIN and MAX.
        GGlobals.scaningSpeed = clamp(milliseconds);
        GPersistentString.Set(KEY, String.valueOf(GGlobals.scaningSpeed));
    }

    /** The plain-language name of a speed. */
    public static String describe(int milliseconds) {
        // The offset runs from 0 to 4500 in bands of 900: 500 to 1400 ms is "Zelo hitro", and 4101
        // to 5000 ms is "Zelo počasi".
        int offset = clamp(milliseconds) - MIN;
        if (offset <= 900) return "Zelo hitro";
        if (offset <= 1800) return "Hitro";
        if (offset <= 2700) return "Srednje";
        if (offset <= 3600) return "Počasi";
        return "Zelo počasi";
    }

    private static int clamp(int milliseconds) {
        if (milliseconds < MIN) return MIN;
        if (milliseconds > MAX) return MAX;
        return milliseconds;
    }
}
