package si.valrinia.POS_local.common;

import android.content.Context;

import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/**
 * The rights of the operator who is logged in <em>now</em>, held statically.
 */
public final class Permissions {

    private static PermissionSet current = PermissionSet.EVERYTHING;

    private Permissions() {}

    /**
     * {@code false} only when they have been fetched and this operator lacks
     * {@code permission}. Fails open — see {@link PermissionSet}.
     */
    public static boolean allows(Permission permission) {
        return current.allows(permission);
    }

    /** Resets the rights to {@link PermissionSet#EVERYTHING}. */
    public static void forget() {
        current = PermissionSet.EVERYTHING;
    }

    /**
     * Reads the rights of the active operator with the given PIN.
     *
     * <p>Lands on {@link PermissionSet#EVERYTHING} when {@code overridePinLogin}
     * is on, when there is no PIN, when no active operator matches, or when the
     * store cannot be read.
     */
    public static void loadFor(Context context, String pin, boolean overridePinLogin) {
        if (overridePinLogin || pin == null) {
            current = PermissionSet.EVERYTHING;
            return;
        }
        try {
            OperatorStore store = OperatorStore.Factory.getStore(context);
            OperatorRecord operator = store.findActive(pin);

            if (operator == null) {
                current = PermissionSet.EVERYTHING;
                return;
            }
            current = new PermissionSet(false, store.getWithheldPermissions(operator.getId()));
        } catch (Exception e) {
            current = PermissionSet.EVERYTHING;
        }
    }
}
