package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of field names kept in the database as one comma-separated column.
 */
public final class OverriddenFields {

    private static final String SEPARATOR = ",";

    private OverriddenFields() {
    }

    /** Parses the stored value into a set; an empty or null value yields an empty set. */
    public static Set<String> parse(String stored) {
        Set<String> fields = new LinkedHashSet<>();
        if (stored == null) {
            return fields;
        }
        String[] parts = stored.split(SEPARATOR);
        for (String part : parts) {
            String name = part.trim();
            if (!name.isEmpty()) {
                fields.add(name);
            }
        }
        return fields;
    }

    /** Formats a set for storage, sorted by name. */
    public static String format(Set<String> fields) {
        if (fields == null || fields.isEmpty()) {
            return "";
        }
        List<String> sorted = new ArrayList<>(fields);
        Collections.sort(sorted);
        StringBuilder builder = new StringBuilder();
        for (String name : sorted) {
            if (builder.length() > 0) {
                builder.append(SEPARATOR);
            }
            builder.append(name);
        }
        return builder.toString();
    }

    public static boolean contains(String stored, String field) {
        return parse(stored).contains(field);
    }

    /** Adds the given fields to an existing stored value and returns the new one. */
    public static String with(String stored, String... fields) {
        Set<String> fieldSet = parse(stored);
        fieldSet.addAll(Arrays.asList(fields));
        return format(fieldSet);
    }
}
