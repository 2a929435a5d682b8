package si.valrinia.POS_local.common.elements_fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.common.elements_fragment.pojos.Table;
import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;

public class DataFactory {

    // --- Touchscreen model -----------------------------------------------
    // The "item types" are the visible groups of the touchscreen sifrant,
    // and the "items in a type" are the visible tiles of such a group.

    /** Visible touchscreen groups. */
    public static List<SifrantCategory> visibleItemTypes() {
        List<SifrantCategory> categories = new ArrayList<>();
        // The store is loaded again on every call, so each call reflects the latest saved layout.
        for (SifrantCategory category : TouchscreenSifrantStore.load().getCategories()) {
            // Hidden groups and groups without any visible tile are skipped.
            if (category.isHidden() || visibleTiles(category).isEmpty()) continue;
            categories.add(category);
        }
        return categories;
    }

    /** Visible tiles of a group, in their stored order. */
    public static List<SifrantTile> visibleTiles(SifrantCategory category) {
        List<SifrantTile> tiles = new ArrayList<>();
        for (SifrantTile tile : category.getTiles()) {
            if (tile.isHidden()) continue;
            tiles.add(tile);
        }
        return tiles;
    }

    /**
     * Visible tiles of the whole touchscreen. Repeats of one article code
     * collapse to their first occurrence; tiles without a code are all kept.
     */
    public static List<SifrantTile> allVisibleTiles() {
        List<SifrantTile> tiles = new ArrayList<>();
        Set<String> codes = new HashSet<>();
        for (SifrantCategory category : visibleItemTypes()) {
            for (SifrantTile tile : visibleTiles(category)) {
                // A null code is treated as no code; codes are trimmed, so " 12" and "12" are the
                // same article.
                String code = tile.getCode() == null ? "" : tile.getCode().trim();
                // Only non-empty codes enter the set. For a code already seen, add() returns false
                // and the tile is dropped.
                if (!code.isEmpty() && !codes.add(code)) continue;
                tiles.add(tile);
            }
        }
        return tiles;
    }

    /** True when at least one stored group holds any tile. */
    public static boolean hasTouchscreenLayout() {
        // Hidden groups and hidden tiles count here too, unlike in visibleItemTypes().
        for (SifrantCategory category : TouchscreenSifrantStore.load().getCategories()) {
            if (!category.getTiles().isEmpty()) return true;
        }
        return false;
    }

    /** The visible groups as grid buttons, in the category colour. */
    public static ArrayList<Table> getItemTypes() {
        ArrayList<Table> types = new ArrayList<>();
        for (SifrantCategory category : visibleItemTypes())
            types.add(new Table(CategoryPalette.canonical(category.getColor().isEmpty() ? null : category.getColor()),
                    category.getName(), "#FFFFFF", "", category.getServerKey(), category.getId(), null));
        return types;
    }

    /** The visible tiles of the index-th visible group as grid buttons tagged with the article code. */
    public static ArrayList<Table> getItems(String index) {
        ArrayList<Table> items = new ArrayList<>();
        List<SifrantCategory> types = visibleItemTypes();
        int n = Integer.parseInt(index);
        if (n < 0 || n >= types.size()) return items;
        for (SifrantTile tile : visibleTiles(types.get(n)))
            items.add(new Table("#FFFFFF", tile.getLabel(), "#13182F", "", tile.getCode(), tile.getCode(), null));
        return items;
    }

    public static String fullTouchscreen() {
        return GPersistentTouchscreen.Get();
    }

    public static int tableCount() {
        return 32;
    }
}
