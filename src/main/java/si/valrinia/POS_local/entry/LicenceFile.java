package si.valrinia.POS_local.entry;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What the licence file says.
 *
 * The first non-empty line is the licence date. The following lines may hold
 * {@code key=value} entries: {@code aktivna} (set to "no" or "ne" to mark the licence
 * inactive) and {@code funkcije} (a comma-separated list of enabled functionalities).
 * Unknown lines are ignored. A missing functionalities line means everything is allowed.
 */
public final class LicenceFile {

    /** Key of the line listing the enabled functionalities. */
    public static final String MODULES_KEY = "funkcije";

    /** Key of the line telling whether the licence is active. */
    public static final String ACTIVE_KEY = "aktivna";

    /**
     * Removed so a byte order mark does not stick to the date on the first line.
     */
    private static final String BOM = "\uFEFF";

    /** The licence date: the first non-empty line of the file, trimmed. */
    public final String date;

    /** Functionalities, or null when the file names none and everything is allowed. */
    private final Set<String> modules;

    /** Whether the file is still in force. */
    public final boolean active;

    private LicenceFile(String date, Set<String> modules, boolean active) {
        this.date = date;
        this.modules = modules;
        this.active = active;
    }

    public static LicenceFile parse(String content) {
        if (content == null) {
            // Null content gives an empty date, every functionality allowed and an active licence.
            return new LicenceFile("", null, true);
        }

        String date = "";
        Set<String> modules = null;
        boolean active = true;
        boolean first = true;

        // Windows, old Mac and Unix line endings all split; "\r\n" is tried first so it counts as
        // one break.
        String[] lines = content.replace(BOM, "").split("\r\n|\r|\n");
        for (String line : lines) {
            String trimmed = line.trim();

            if (trimmed.isEmpty()) {
                continue;
            }

            // The first non-empty line is taken as the date even when it contains '='.
            if (first) {
                date = trimmed;
                first = false;
                continue;
            }

            int separator = trimmed.indexOf('=');
            if (separator < 0) {
                continue;
            }

            // Keys compare without case; Locale.ROOT keeps the lowering independent of the device
            // language.
            String key = trimmed.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            if (ACTIVE_KEY.equals(key)) {
                // Only "no" or "ne" deactivate; any other value leaves the licence as it is, and a
                // later line cannot reactivate it.
                if (isNo(trimmed.substring(separator + 1))) {
                    active = false;
                }
            }
            else if (MODULES_KEY.equals(key)) {
                // Several funkcije lines are merged; a line with only empty names still creates an
                // empty set, which allows nothing, unlike a missing line.
                if (modules == null) {
                    modules = new HashSet<>();
                }
                for (String module : trimmed.substring(separator + 1).split(",")) {
                    String name = module.trim().toLowerCase(Locale.ROOT);
                    if (!name.isEmpty()) {
                        modules.add(name);
                    }
                }
            }
        }

        return new LicenceFile(date, modules, active);
    }

    private static boolean isNo(String value) {
        String word = value.trim().toLowerCase(Locale.ROOT);
        return word.equals("no") || word.equals("ne");
    }

    /**
     * Whether a functionality is enabled. True when the file names no functionalities.
     */
    public boolean allows(String module) {
        // The argument is lowered the same way as the stored names, so "Blagajna" matches
        // "blagajna".
        return modules == null || modules.contains(module.toLowerCase(Locale.ROOT));
    }

    public boolean allowsEverything() {
        return modules == null;
    }

    /**
     * Replaces the first line (the date) of the licence with the given date and keeps the rest.
     * Returns the date alone when the licence is null or has a single line.
     */
    public static String withDate(String licence, String date) {
        if (licence != null) {
            // Example: ("old\nfunkcije=a", "new") gives "new\nfunkcije=a"; leading blank lines go
            // with trim.
            String normalized = licence.replace(BOM, "").trim();
            int sep = normalized.indexOf('\n');
            if (sep >= 0) {
                return date + "\n" + normalized.substring(sep + 1).trim();
            }
        }
        return date;
    }
}
