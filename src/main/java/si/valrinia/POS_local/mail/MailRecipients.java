package si.valrinia.POS_local.mail;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses the configured mail recipient list, separated by whitespace, commas or semicolons,
 * dropping duplicates while keeping order.
 */
public final class MailRecipients {
    private static final Pattern SEPARATOR = Pattern.compile("[,;\\s]+");
    /**
     * Requires exactly one "@", no whitespace, and at least one dot after the "@".
     */
    private static final Pattern ADDRESS = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private MailRecipients() {
    }

    public static List<String> split(String value) {
        final Set<String> unique = new LinkedHashSet<>();
        if (value == null) return new ArrayList<>();
        for (String part : SEPARATOR.split(value.trim())) if (!part.isEmpty()) unique.add(part);
        return new ArrayList<>(unique);
    }

    /** Whether the value looks like a local@domain address. */
    public static boolean isAddress(String value) {
        return value != null && ADDRESS.matcher(value).matches();
    }

    /** The first entry of a configured list that is not a valid address, or null when the list is usable. */
    public static String firstInvalid(String value) {
        // An empty or null list returns null, the same as a fully valid one.
        for (String entry : split(value)) if (!isAddress(entry)) return entry;
        return null;
    }
}
