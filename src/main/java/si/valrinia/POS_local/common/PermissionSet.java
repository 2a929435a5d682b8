package si.valrinia.POS_local.common;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the signed-in operator is allowed to do. Immutable.
 *
 * <p>Default is deny-nothing: a capability has to be <em>withheld</em> to stop
 * working.
 */
public final class PermissionSet {

    /** Every capability. */
    public static final PermissionSet EVERYTHING = new PermissionSet(true, null);

    private final boolean admin;
    private final Set<String> withheld;

    public PermissionSet(boolean admin, Set<String> withheld) {
        this.admin = admin;
        this.withheld = withheld == null ? Collections.<String>emptySet()
                : new LinkedHashSet<>(withheld);
    }

    /**
     * An administrator can do everything; everyone else is denied what was
     * withheld, and allowed the rest.
     */
    public boolean allows(Permission permission) {
        if (admin) return true;
        return permission == null || !withheld.contains(permission.key);
    }

    public boolean isAdmin() {
        return admin;
    }

    /** Raw withheld keys, as stored. */
    public Set<String> withheld() {
        return Collections.unmodifiableSet(withheld);
    }
}
