/*
 * Lists the licensable modules, each with the key that Licence.allows checks against the licence.
 */
package si.valrinia.POS_local.common;

public enum LicensedModule {

    DOBAVNICA("dobavnica"),

    ELLYPOS("ellypos"),

    CENIKI("ceniki"),

    UPN_QR("upn_qr"),

    MIZE_SYNC("mize_sync");

    public final String key;

    LicensedModule(String key) {
        this.key = key;
    }
}
