/*
 * Answers which product this build is by testing BuildConfig.FLAVOR: names starting with taxphone
 * or kiosk are the builds that fiscalize, and a name ending in Test marks a non-production build.
 */
package si.valrinia.POS_local.common;

import si.valrinia.POS_local.BuildConfig;

public final class Product {

    private Product() {}

    public static boolean fiscalizes() {
        return isTaxphone() || isKiosk();
    }

    public static boolean isTaxphone() {
        return BuildConfig.FLAVOR.startsWith("taxphone");
    }

    public static boolean isKiosk() {
        return BuildConfig.FLAVOR.startsWith("kiosk");
    }

    public static boolean isBirobox() {
        return BuildConfig.FLAVOR.equals("birobox");
    }

    public static boolean isProduction() {
        return !BuildConfig.FLAVOR.endsWith("Test");
    }
}
