package si.valrinia.POS_local.kiosk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.till.TillCatalogue;

/**
 * The category tree the kiosk shows: the TouchscreenSifrant, filtered down to the visible
 * tiles that have a price.
 */
final class KioskMenu {
    private KioskMenu() {
    }

    /** A visible category with its priced tiles. */
    static final class Category {
        final String key;
        final String name;
        final String color;
        final List<Tile> tiles;

        Category(String key, String name, String color, List<Tile> tiles) {
            this.key = key;
            this.name = name;
            this.color = color;
            this.tiles = tiles;
        }
    }

    /** A tile with the price it is sold at. */
    static final class Tile {
        final String code;
        final String name;
        final String category;
        final BigDecimal price;

        Tile(String code, String name, String category, BigDecimal price) {
            this.code = code;
            this.name = name;
            this.category = category;
            this.price = price;
        }
    }

    /** The categories that have tiles with a price, in their order. */
    static List<Category> categories() {
        List<Category> categories = new ArrayList<>();
        // The tree is loaded again on every call. A null tree gives an empty list.
        TouchscreenSifrant sifrant = TouchscreenSifrantStore.load();
        if (sifrant == null || sifrant.getCategories() == null) {
            return categories;
        }
        for (SifrantCategory category : sifrant.getCategories()) {
            if (category == null || category.isHidden() || category.getTiles() == null) {
                continue;
            }
            List<Tile> tiles = new ArrayList<>();
            for (SifrantTile tile : category.getTiles()) {
                // Hidden tiles, missing tiles and tiles without a code never appear.
                if (tile == null || tile.isHidden() || tile.isMissing() || tile.getCode() == null) {
                    continue;
                }
                BigDecimal price = TillCatalogue.defaultPrice(tile.getCode());
                // Only a missing price removes the tile. A zero price is still offered.
                if (price == null) {
                    // Tiles without a price are not offered.
                    continue;
                }
                // The tile keeps the category's name, while the category's pictures are keyed by
                // imageKey.
                tiles.add(new Tile(tile.getCode(), label(tile), category.getName(), price));
            }
            // A category left with no priced tile is not shown at all.
            if (!tiles.isEmpty()) {
                categories.add(new Category(imageKey(category), category.getName(), category.getColor(), tiles));
            }
        }
        return categories;
    }

    /** The names of the categories. */
    static List<String> categoryNames() {
        List<String> names = new ArrayList<>();
        // Each call rebuilds the whole tree and looks up the price of every tile.
        for (Category category : categories()) {
            names.add(category.name);
        }
        return names;
    }

    /** The categories with these names, in the order of the tree. */
    static List<Category> named(Collection<String> names) {
        List<Category> categories = new ArrayList<>();
        for (Category category : categories()) {
            // Matched by name, so two categories sharing a name are both returned.
            if (names.contains(category.name)) {
                categories.add(category);
            }
        }
        return categories;
    }

    /** The key the category's picture is stored under: the server key, else the id. */
    private static String imageKey(SifrantCategory category) {
        String key = category.getServerKey().trim();
        // A blank server key falls back to the id. No id gives an empty key, which has no picture.
        if (!key.isEmpty()) {
            return key;
        }
        return category.getId() == null ? "" : category.getId();
    }

    /** The tile's label, or its code when it has none. */
    private static String label(SifrantTile tile) {
        String description = tile.getLabel();
        // A blank label falls back to the code. A label that is used is trimmed.
        if (description != null && !description.trim().isEmpty()) {
            return description.trim();
        }
        return tile.getCode();
    }
}
