package si.valrinia.POS_local.till;

import si.valrinia.POS_local.common.cards.settings.StoredChoice;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Till-only settings, stored in the shared persistent key/value store under the {@code till_}
 * prefix.
 */
public final class TillSettings {

    /**
     * Changing the prefix leaves values stored under the old keys unread.
     */
    public static final String PREFIX = "till_";

    /** Category rows: "2" → 2, anything else → 1. */
    public static final String CATEGORY_ROWS = PREFIX + "category_rows";
    /** Article-row parts (quantity / price / discount / comment). */
    public static final String SHOW_KOLICINA = PREFIX + "show_kolicina";
    public static final String SHOW_CENA = PREFIX + "show_cena";
    public static final String SHOW_POPUST = PREFIX + "show_popust";
    public static final String SHOW_KOMENTAR = PREFIX + "show_komentar";
    public static final String HIDE_MIZE = PREFIX + "hide_mize";
    public static final String HIDE_ARTIKLI = PREFIX + "hide_artikli";
    /** After-add destination: "seznam" = switch to Seznam; anything else = stay. */
    public static final String ISKANJE_AFTER_ADD = PREFIX + "iskanje_after_add";
    /** Ask for a quantity after adding; respected only when the after-add mode is not "seznam". */
    public static final String ISKANJE_ASK_QUANTITY = PREFIX + "iskanje_ask_quantity";

    private TillSettings() {
    }

    /** Category rows: 2 when the stored value says so, otherwise 1. */
    public static int categoryRows() {
        // A missing or any other value gives 1.
        return "2".equals(GPersistentString.Get(CATEGORY_ROWS)) ? 2 : 1;
    }

    public static boolean showKolicina() {
        // Row parts are shown unless turned off, while the hide flags below default to off.
        return on(SHOW_KOLICINA, true);
    }

    public static boolean showCena() {
        return on(SHOW_CENA, true);
    }

    public static boolean showPopust() {
        return on(SHOW_POPUST, true);
    }

    public static boolean showKomentar() {
        return on(SHOW_KOMENTAR, true);
    }

    public static boolean hideMize() {
        return on(HIDE_MIZE, false);
    }

    public static boolean hideArtikli() {
        return on(HIDE_ARTIKLI, false);
    }

    /** After-add mode: switch to Seznam after adding. */
    public static boolean switchToSeznamAfterAdd() {
        // Only an exact lowercase "seznam" counts, and a missing value means stay.
        return "seznam".equals(GPersistentString.Get(ISKANJE_AFTER_ADD));
    }

    /** Whether a quantity is asked after adding: only when not switching to Seznam (the stored
     *  value is kept either way). */
    public static boolean askQuantityAfterAdd() {
        // The stored ask flag is not cleared, so it takes effect again when the mode leaves
        // "seznam".
        return on(ISKANJE_ASK_QUANTITY, false) && !switchToSeznamAfterAdd();
    }

    private static boolean on(String key, boolean default_) {
        // "true" is the stored value that means on.
        return StoredChoice.isOn(key, "true", default_);
    }
}
