package si.valrinia.POS_local.obracun;

import si.valrinia.POS_local.common.cards.settings.StoredChoice;

/**
 * Nastavitve za obračun, shranjene prek StoredChoice.
 */
public final class ObracunSettings {

    /**
     * Every obracun key shares this prefix.
     */
    public static final String PREFIX         = "obracun_";

    /** Ključ: itemId za toggle "Prikaži artikle". */
    public static final String SHOW_ARTIKLI   = PREFIX + "show_artikli";

    private ObracunSettings() {}

    /**
     * @return {@code true} če uporabnik želi v pregledu obračuna prikazati sekcijo "Artikli".
     */
    public static boolean showArtikli() {
        // Reads whether the "Artikli" section is switched on.
        return StoredChoice.isOn(SHOW_ARTIKLI, "true", true);
    }
}
