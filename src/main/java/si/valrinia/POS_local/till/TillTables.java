package si.valrinia.POS_local.till;

import android.graphics.Color;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.elements_fragment.DataFactory;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.PersistentTableIdxToTableParams;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.TableParams;

/**
 * Shared access to the till's table definitions — name, color, occupancy — through the
 * `PersistentTableIdxToTableParams` store and the `GPersistentString` occupancy JSON map.
 *
 * <p>Colors: legacy stored values are mapped onto replacement colors; other values pass through.
 */
public final class TillTables {

    private TillTables() {
    }

    /** Number of tables. */
    public static int count() {
        return DataFactory.tableCount();
    }

    /** Saved table name, or "Miza N" fallback. */
    public static String label(int tableIndex) {
        TableParams p = params(tableIndex);
        return p != null && p.getName() != null && !p.getName().trim().isEmpty()
                ? p.getName() : "Miza " + tableIndex;
    }

    /** Saved color (-1 = not defined); legacy colors are mapped onto their replacements. */
    public static int color(int tableIndex) {
        TableParams p = params(tableIndex);
        // Legacy mapping applies only to stored colors, never to the -1 sentinel.
        return p == null ? -1 : legacy(p.getDefaultColor());
    }

    /** The table's color as "#RRGGBB". */
    public static String colorHex(int tableIndex) {
        return hex(color(tableIndex));
    }

    /** "#RRGGBB" colors of all other defined tables. */
    public static Set<String> colorsInUseElsewhere(int tableIndex) {
        Set<String> hex = new HashSet<>();
        for (int i = 0; i < count(); i++) {
            if (i == tableIndex) continue;
            int c = color(i);
            // Tables without a saved color are left out.
            if (c != -1) hex.add(hex(c));
        }
        return hex;
    }

    /** Legacy color values → replacement colors; other values fall through unchanged. */
    private static int legacy(int color) {
        // Only exact stored values are mapped. The replacements are opaque, since six-digit
        // parseColor sets full alpha.
        switch (color) {
            case -15226225: return Color.parseColor("#2A837F");
            case -6244584: return Color.parseColor("#717D2E");
            case -6143505: return Color.parseColor("#816BAE");
            case -3051264: return Color.parseColor("#977021");
            case -1483574: return Color.parseColor("#9F5FA3");
            default: return color;
        }
    }

    private static String hex(int color) {
        // Alpha is dropped, e.g. 0xFF2A837F becomes "#2A837F", so colors differing only in alpha
        // compare equal.
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    /** Saves name and color. */
    public static void rename(int tableIndex, String name, int color) {
        // The key is the decimal index string, the same one params() reads.
        new PersistentTableIdxToTableParams().Set(String.valueOf(tableIndex), new TableParams(name, color));
    }

    /** Occupancy map table index → occupied ({@code true}). */
    public static Map<Integer, Boolean> occupancy() {
        Map<Integer, Boolean> map = new HashMap<>();
        // Occupancy lives under the "TABLE_COLOR" key.
        String json = GPersistentString.Get("TABLE_COLOR");
        if (json == null || json.isEmpty()) return map;
        try {
            Type type = new TypeToken<HashMap<Integer, Boolean>>() { }.getType();
            Map<Integer, Boolean> parsed = GsonProvider.get().fromJson(json, type);
            // The JSON literal "null" parses to null and falls through to the empty map.
            if (parsed != null) return parsed;
        } catch (Exception ignored) {
            // Corrupted JSON: empty map.
        }
        return map;
    }

    /** Table indices marked occupied in the occupancy map. */
    public static java.util.Set<Integer> occupiedTables() {
        java.util.Set<Integer> occupied = new java.util.HashSet<>();
        for (Map.Entry<Integer, Boolean> e : occupancy().entrySet()) {
            // Null keys and false or null values are not occupied.
            if (e.getKey() != null && Boolean.TRUE.equals(e.getValue())) occupied.add(e.getKey());
        }
        return occupied;
    }

    private static TableParams params(int tableIndex) {
        try {
            PersistentTableIdxToTableParams miza = new PersistentTableIdxToTableParams();
            // Contains is checked first, so an undefined table gives null. Any failure also reads
            // as undefined.
            return miza.Contains(String.valueOf(tableIndex)) ? miza.Get(String.valueOf(tableIndex)) : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
