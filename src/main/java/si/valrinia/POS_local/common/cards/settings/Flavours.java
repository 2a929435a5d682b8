package si.valrinia.POS_local.common.cards.settings;

import si.valrinia.POS_local.common.Product;

/**
 * Which flavours this build is, as the settings cards ask it.
 */
final class Flavours {

    /**
     * Static questions only; never instantiated.
     */
    private Flavours() {
    }

    /** Talks to the tax authority, or can. */
    static boolean taxphone() {
        return Product.fiscalizes();
    }

    /** The Birobox build. */
    static boolean birobox() {
        return Product.isBirobox();
    }
}
