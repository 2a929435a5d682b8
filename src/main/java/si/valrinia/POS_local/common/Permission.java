package si.valrinia.POS_local.common;

/**
 * A named capability an operator can be denied, identified by a stored key and
 * shown to the operator by its label.
 */
public enum Permission {

    STORNO("storno", "Storno računa"),
    NACIN_PLACILA("nacin_placila", "Sprememba načina plačila računa"),
    POPUST("popust", "Popust na postavko"),
    CENA("cena", "Sprememba cene postavke"),
    ZAKLJUCI_BLAGAJNO("zakljuci_blagajno", "Zaključek blagajne (Z obračun)"),
    X_OBRACUN("x_obracun", "X obračun"),
    PERIODICNO_POROCILO("periodicno_porocilo", "Periodično poročilo"),
    NASTAVITVE("nastavitve", "Nastavitve"),
    SIFRANTI("sifranti", "Šifranti (artikli, kategorije, partnerji)"),
    OPERATERJI("operaterji", "Operaterji");

    /** The stored key. */
    public final String key;

    /** Human-readable name of the capability. */
    public final String label;

    Permission(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /** Resolves a stored key, or {@code null} for one this build does not know. */
    public static Permission of(String key) {
        for (Permission permission : values()) {
            if (permission.key.equals(key)) return permission;
        }
        return null;
    }
}
