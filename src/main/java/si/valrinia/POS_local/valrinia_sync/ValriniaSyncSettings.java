package si.valrinia.POS_local.valrinia_sync;

import java.util.Set;
import java.util.TreeSet;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Whether this installation watches Valrinia, and what it last saw.
 */
public final class ValriniaSyncSettings {

    public static final String PREFIX = "VALRINIA_SYNC";

    private static final String ENABLED = PREFIX + "_ENABLED";
    private static final String LAST_SEEN = PREFIX + "_LAST_SEEN_MIZE";
    private static final String LAST_READ_AT = PREFIX + "_LAST_READ_AT";

    private ValriniaSyncSettings() {
    }

    /**
     * Whether Valrinia sync is on: available on this device and switched on.
     */
    public static boolean isEnabled() {
        return availableHere() && isSwitchedOn();
    }

    /** Whether this device is allowed to watch Valrinia at all: not a kiosk, and a
     *  {@link LicensedModule#MIZE_SYNC} licence for it. */
    public static boolean availableHere() {
        return !Product.isKiosk() && Licence.allows(LicensedModule.MIZE_SYNC);
    }

    /** Whether watching is switched on, ignoring the licence. */
    public static boolean isSwitchedOn() {
        // Only the exact string "1" counts as on. A missing or any other value means off, so a
        // fresh install starts off.
        return "1".equals(GPersistentString.Get(PREFIX, ENABLED));
    }

    /** Turns watching Valrinia on or off. */
    public static void setEnabled(boolean enabled) {
        GPersistentString.Set(PREFIX, ENABLED, enabled ? "1" : "0");
    }

    /**
     * Open tables as of the last sweep, to recognize a change.
     */
    public static Set<Integer> lastSeenOpenMize() {
        return parseTables(GPersistentString.Get(PREFIX, LAST_SEEN));
    }

    /** Remembers what was seen now, the next sweep compares against it. */
    public static void setLastSeenOpenMize(Set<Integer> mize) {
        GPersistentString.Set(PREFIX, LAST_SEEN, formatTables(mize));
    }

    /** ReadAt of the last state read; sent back with a close request. */
    public static String lastReadAt() {
        return GPersistentString.Get(PREFIX, LAST_READ_AT);
    }

    /** From the ReadAt of the read state file. */
    public static void setLastReadAt(String readAt) {
        // Null is stored as the empty string.
        GPersistentString.Set(PREFIX, LAST_READ_AT, readAt == null ? "" : readAt);
    }

    // ----- a set of numbers is stored as a comma-separated string

    static Set<Integer> parseTables(String stored) {
        TreeSet<Integer> tables = new TreeSet<>();
        if (stored == null) {
            return tables;
        }
        for (String part : stored.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                tables.add(Integer.parseInt(trimmed));
            } catch (NumberFormatException ignored) {
                // a crooked entry should not throw the whole list away
            }
        }
        return tables;
    }

    /**
     * Writes the numbers sorted and comma-separated, e.g. {12, 3} becomes "3,12". Null or empty
     * gives "", which parseTables reads back as an empty set.
     */
    static String formatTables(Set<Integer> tables) {
        if (tables == null || tables.isEmpty()) {
            return "";
        }
        StringBuilder stored = new StringBuilder();
        for (Integer table : new TreeSet<>(tables)) {
            if (table == null) {
                continue;
            }
            if (stored.length() > 0) {
                stored.append(',');
            }
            stored.append(table);
        }
        return stored.toString();
    }
}
