package si.valrinia.POS_local.kiosk;

/** Kiosk layout sizes, in dp and as shares of the screen width. */
final class KioskLayout {

    /** The width of one article card. */
    static final int ARTICLE_CARD_DP = 260;

    /** The grid always has at least this many columns. */
    static final int MIN_COLUMNS = 2;

    /** The share of the screen width taken by the category rail. */
    static final float RAIL_SHARE = 0.23f;

    /** The share of the screen taken by the cart list. */
    static final float CART_LIST_SHARE = 0.3f;

    private KioskLayout() {
    }

    static int columns(int usableWidthDp) {
        // 1000 dp gives 3 columns; 400 dp gives 1, which is raised to 2.
        return Math.max(MIN_COLUMNS, usableWidthDp / ARTICLE_CARD_DP);
    }

    /** The width left for the article grid: the screen width without the category rail. */
    static int gridWidthDp(int screenWidthDp) {
        // 1280 dp leaves 1280 × 0.77 = 985.6, rounded to 986.
        return Math.round(screenWidthDp * (1f - RAIL_SHARE));
    }
}
