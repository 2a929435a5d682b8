/*
 * Creates the medium typeface once, when the class loads, so every caller shares one instance.
 */
package si.valrinia.POS_local.till;

import android.graphics.Typeface;

/**
 * Till-wide typography: the "sans-serif-medium" typeface.
 */
public final class TillType {

    public static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private TillType() {
    }
}
