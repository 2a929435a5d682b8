package si.valrinia.POS_local.common.touchscreen_sifrant;

import android.graphics.Color;

/**
 * The category header colours: twelve dark swatches, each with a light twin
 * used for the highlighted header.
 */
public final class CategoryPalette {

    private CategoryPalette() {}

    /** Fallback colour for a missing or unparsable code. */
    public static final String DEFAULT = "#454B55";

    // {dark, light} pairs, in picker order.
    private static final String[][] PAIRS = {
            {"#8A3B31", "#E7ABA0"},
            {"#8A5320", "#E8BA8F"},
            {"#75590F", "#DAC16D"},
            {"#5C6215", "#C0C972"},
            {"#2F6B3C", "#A0CE98"},
            {"#1E6B57", "#8ECBB5"},
            {"#1C6470", "#8CC7CE"},
            {"#1F5585", "#96BBDE"},
            {"#35459B", "#ADB4E3"},
            {"#5A3E93", "#C1B0E0"},
            {"#883C76", "#DCACCF"},
            {"#454B55", "#BAC0C8"},
    };

    // Older colour codes, index for index mapped onto the PAIRS above.
    private static final String[] LEGACY = {
            "#B95B49", "#8D715A", "#977021", "#717D2E",
            "#468261", "#2A837F", "#457CA4", "#5A74B6",
            "#816BAE", "#9F5FA3", "#A46377", "#6E7786",
    };

    /** The dark swatches in picker order — the editor's palette. */
    public static String[] swatches() {
        // A new array is built on every call, so callers cannot alter PAIRS.
        String[] dark = new String[PAIRS.length];
        for (int i = 0; i < PAIRS.length; i++) {
            dark[i] = PAIRS[i][0];
        }
        return dark;
    }

    /** A stored code mapped to the pickable swatch it stands for. */
    public static String canonical(String code) {
        // Null maps to DEFAULT. Off-palette or unparsable codes come back trimmed but otherwise
        // unchanged.
        if (code == null) return DEFAULT;
        String trimmed = code.trim();
        // LEGACY[i] maps onto PAIRS[i], so both arrays must keep the same length and order. For
        // example, "#b95b49" becomes "#8A3B31".
        for (int i = 0; i < LEGACY.length; i++) {
            if (LEGACY[i].equalsIgnoreCase(trimmed)) return PAIRS[i][0];
        }
        return trimmed;
    }

    /** The dark fill a group header is drawn in. */
    public static int fill(String code) {
        // An invalid code is drawn in DEFAULT rather than failing.
        return parse(canonical(code));
    }

    /** The light twin the header is drawn in while highlighted; off-palette
     *  codes get a pale version of their own colour instead. */
    public static int tint(String code) {
        // Legacy codes find their light twin through canonical(). Other colours move 60% towards
        // white: a channel of 69 becomes 69 + 186 × 0.6, rounded to 181.
        String light = light(code);
        return light == null ? blendToWhite(parse(code), 0.6f) : parse(light);
    }

    /** True for one of the palette's pairs. */
    public static boolean isSwatch(String code) {
        // Without the null check, canonical(null) gives DEFAULT, which is a palette swatch, so
        // null would count as a swatch.
        return code != null && light(code) != null;
    }

    private static String light(String code) {
        String canonical = canonical(code);
        for (String[] pair : PAIRS) {
            // The match ignores case, so lowercase stored codes still find their pair.
            if (pair[0].equalsIgnoreCase(canonical)) return pair[1];
        }
        return null;
    }

    private static int parse(String code) {
        try {
            // parseColor() throws on an empty or unknown format; such codes fall back to DEFAULT.
            return Color.parseColor(code == null ? DEFAULT : code.trim());
        } catch (Exception e) {
            return Color.parseColor(DEFAULT);
        }
    }

    private static int blend(int from, int to, float amount) {
        return Color.rgb(channel(Color.red(from), Color.red(to), amount),
                channel(Color.green(from), Color.green(to), amount),
                channel(Color.blue(from), Color.blue(to), amount));
    }

    private static int blendToWhite(int color, float amount) {
        return blend(color, Color.WHITE, amount);
    }

    private static int channel(int from, int to, float amount) {
        // Linear interpolation: an amount of 0 keeps from, and an amount of 1 gives to.
        return Math.round(from + (to - from) * amount);
    }
}
