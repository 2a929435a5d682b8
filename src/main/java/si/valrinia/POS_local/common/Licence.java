/*
 * Reads the licence stored under the persistent key licenca, parsing it anew on every call, and
 * reports whether it is active or allows a given module.
 */
package si.valrinia.POS_local.common;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.entry.LicenceFile;

public final class Licence {

    private Licence() {}

    public static boolean allows(LicensedModule module) {
        return current().allows(module.key);
    }

    public static boolean isActive() {
        return current().active;
    }

    public static LicenceFile current() {
        return LicenceFile.parse(GPersistentString.Get("licenca"));
    }
}
