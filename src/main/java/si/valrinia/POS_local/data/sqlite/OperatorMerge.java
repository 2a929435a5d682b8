package si.valrinia.POS_local.data.sqlite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Matches orphan operators to fresh operator records by username.
 */
public final class OperatorMerge {

    private OperatorMerge() {
    }

    /**
     * The orphan operators the fresh operator list names: orphan username to fresh id.
     * Usernames are compared trimmed and ROOT-lowercased; each fresh operator is matched at
     * most once.
     *
     * @param orphans    the operators to match
     * @param knownNames usernames that must not be matched
     * @param freshList  the operators to match against
     */
    public static Map<String, Long> adoptions(
            List<OperatorRecord> orphans, Set<String> knownNames, List<OperatorRecord> freshList) {
        Map<String, Long> adoptions = new HashMap<>();
        if (orphans == null || freshList == null) {
            return adoptions;
        }
        Set<String> known = new HashSet<>();
        if (knownNames != null) {
            for (String name : knownNames) {
                known.add(key(name));
            }
        }
        Set<Long> usedFresh = new HashSet<>();
        for (OperatorRecord orphan : orphans) {
            String orphanKey = key(orphan.getUsername());
            if (orphanKey.isEmpty() || known.contains(orphanKey) || adoptions.containsKey(orphan.getUsername())) {
                continue;
            }
            for (OperatorRecord fresh : freshList) {
                if (usedFresh.contains(fresh.getId())) {
                    continue;   // each fresh operator is matched at most once
                }
                if (orphanKey.equals(key(fresh.getUsername()))) {
                    adoptions.put(orphan.getUsername(), fresh.getId());
                    usedFresh.add(fresh.getId());
                    break;
                }
            }
        }
        return adoptions;
    }

    /** The comparison form of a username: trimmed and ROOT-lowercased, empty for null. */
    static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }
}
