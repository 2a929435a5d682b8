package si.valrinia.POS_local.order_finishing;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.cards.settings.StoredChoice;

/**
 * Whether the orders screen offers sending an order directly.
 */
public final class NarociloSendSettings {
    /**
     * Key of the stored choice for the send button. It has no effect where availableHere is false.
     */
    public static final String SEND_BUTTON = "narociloSendButton";

    private NarociloSendSettings() {}

    /**
     * True on a Taxphone that does not keep its data only on the device and holds the
     * MIZE_SYNC licence.
     */
    public static boolean availableHere() {
        // All three conditions must hold; a Taxphone that keeps its data on the device never
        // offers sending, whatever its licence.
        return Product.isTaxphone() && !Provisioning.keepsDataOnDevice()
                && Licence.allows(LicensedModule.MIZE_SYNC);
    }

    /** True when sending is available here and the send button setting is switched on. */
    public static boolean buttonShown() {
        return availableHere() && StoredChoice.isOn(SEND_BUTTON, "DA", false);
    }

}
