package si.valrinia.POS_local.order_finishing.printing;

import si.valrinia.POS_local.common.cards.settings.StoredChoice;

/**
 * Stored toggle {@code narociloPrintOnSave}: when it is on, a naročilo is
 * printed when the order is saved.
 *
 * Defaults to OFF.
 */
public final class NarociloPrintSettings {
    private NarociloPrintSettings() {}

    /**
     * Stored under this exact key, so renaming it drops every saved choice back to OFF.
     */
    public static final String PRINT_ON_SAVE = "narociloPrintOnSave";

    public static boolean printOnSave() {
        return StoredChoice.isOn(PRINT_ON_SAVE, "DA", false);
    }
}
