package si.valrinia.POS_local.till;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.elements_fragment.DataFactory;

/**
 * Till bottom-nav screens: label, icon and whether the page can be hidden.
 */
public enum TillScreen {

    /**
     * Declaration order is the pager order, because visible() walks values().
     */
    MIZE("Mize", R.drawable.grid, true),
    /**
     * visible() checks MIZE and ARTIKLI by name rather than reading this flag, so the two must be
     * kept in sync.
     */
    ISKANJE("Iskanje", R.drawable.search, false),
    ARTIKLI("Artikli", R.drawable.cafe, true),
    SEZNAM("Seznam", R.drawable.vector, false);

    private final String label;
    private final int iconRes;

    /** True iff this page can be turned off via the till settings. */
    private final boolean hideable;

    TillScreen(String label, int iconRes, boolean hideable) {
        this.label = label;
        this.iconRes = iconRes;
        this.hideable = hideable;
    }

    public String label() {
        return label;
    }

    public int iconRes() {
        return iconRes;
    }

    public boolean isHideable() {
        return hideable;
    }

    /** Screens to show, in pager order. Mize and Artikli may be hidden per [TillSettings];
     *  Artikli is also hidden without a touchscreen layout ([DataFactory#hasTouchscreenLayout]). */
    public static List<TillScreen> visible() {
        List<TillScreen> out = new ArrayList<>();
        for (TillScreen s : TillScreen.values()) {
            if (s == MIZE && TillSettings.hideMize()) continue;
            if (s == ARTIKLI && TillSettings.hideArtikli()) continue;
            // The icon screen (Artikli) needs a touchscreen layout.
            if (s == ARTIKLI && !DataFactory.hasTouchscreenLayout()) continue;
            out.add(s);
        }
        return out;
    }

    /**
     * The default screen: Artikli when visible, otherwise {@link #ISKANJE}.
     */
    public static TillScreen defaultScreen() {
        List<TillScreen> visible = visible();
        // ISKANJE is never filtered out, so it is always a valid fallback.
        return visible.contains(ARTIKLI) ? ARTIKLI : ISKANJE;
    }
}
