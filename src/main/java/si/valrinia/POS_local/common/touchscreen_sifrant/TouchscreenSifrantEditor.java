package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;

/**
 * kaj: single mutation surface for the touchscreen sifrant {@link TouchscreenSifrantStore}
 * holds: the editor activity. every structural change is made here, then
 * persisted and uploaded best-effort
 * <p>
 * deletions are remembered so a server re-download never resurrects them
 */
public class TouchscreenSifrantEditor {

    /**
     * prefixes the server key of categories created on this station; the rest is a random uuid, so
     * local keys never repeat and are never empty
     */
    private static final String LOCAL_KEY_PREFIX = "__local__";

    /**
     * returns the store's cached layout, so objects taken from it are the ones a later persist
     * saves
     */
    public static TouchscreenSifrant layout() {
        return TouchscreenSifrantStore.load();
    }

    public static SifrantCategory categoryById(String id) {
        if (id == null) return null;
        for (SifrantCategory c : layout().getCategories()) {
            if (id.equals(c.getId())) return c;
        }
        return null;
    }

    public static SifrantCategory addCategory(String name) {
        // a new category gets a random id and a local server key, and is appended after the
        // existing ones
        SifrantCategory category = new SifrantCategory(UUID.randomUUID().toString(), LOCAL_KEY_PREFIX + UUID.randomUUID().toString(), name, 2);
        layout().getCategories().add(category);
        persist();
        return category;
    }

    public static void renameCategory(SifrantCategory category, String name) {
        category.setName(name);
        persist();
    }

    public static void setCategoryColor(SifrantCategory category, String color) {
        // a null category or a color that is not a palette swatch is ignored without saving; the
        // color is stored trimmed
        if (category == null || !CategoryPalette.isSwatch(color)) return;
        category.setColor(color.trim());
        persist();
    }

    public static void setCategoryHidden(SifrantCategory category, boolean hidden) {
        category.setHidden(hidden);
        persist();
    }

    public static void deleteCategory(SifrantCategory category) {
        TouchscreenSifrant layout = layout();
        layout.getCategories().remove(category);
        String serverKey = category.getServerKey();
        // the key is recorded once, so the merger never adds this category again; an empty key is
        // not recorded
        if (!serverKey.isEmpty() && !layout.getDeletedCategoryKeys().contains(serverKey)) {
            layout.getDeletedCategoryKeys().add(serverKey);
        }
        persist();
    }

    public static void reorderCategory(int from, int to) {
        List<SifrantCategory> categories = layout().getCategories();
        // out-of-range indexes do nothing. remove then add puts the item at final index to, e.g.
        // from 0 to 2 on [a,b,c] gives [b,c,a]
        if (from < 0 || to < 0 || from >= categories.size() || to >= categories.size()) return;
        categories.add(to, categories.remove(from));
        // persisted by the caller through commitOrder
    }

    public static void commitOrder() {
        persist();
    }

    public static void addTile(SifrantCategory category, String code, String name) {
        category.getTiles().add(new SifrantTile(code, name));
        // re-adding a code drops its deletion record, so the merger no longer counts it as removed
        // by the user
        clearTombstonesFor(code);
        persist();
    }

    public static void setTileHidden(SifrantTile tile, boolean hidden) {
        tile.setHidden(hidden);
        persist();
    }

    /**
     * every category that already places this code
     */
    public static List<SifrantCategory> categoriesHolding(String code) {
        List<SifrantCategory> holding = new ArrayList<>();
        // a null or blank code is held by no category
        if (code == null || code.trim().isEmpty()) return holding;
        for (SifrantCategory category : layout().getCategories()) {
            if (tileIn(category, code) != null) holding.add(category);
        }
        return holding;
    }

    /**
     * the tile holding this code in a category, whatever its label
     */
    public static SifrantTile tileIn(SifrantCategory category, String code) {
        if (category == null || code == null) return null;
        // codes compare trimmed on both sides; a tile with a null code matches only a blank code
        String wanted = code.trim();
        for (SifrantTile tile : category.getTiles()) {
            String held = tile.getCode() == null ? "" : tile.getCode().trim();
            if (wanted.equals(held)) return tile;
        }
        return null;
    }

    public static void deleteTile(SifrantCategory category, SifrantTile tile) {
        category.getTiles().remove(tile);
        // removed first, then recorded with this category's id so a merge does not place the code
        // again
        tombstone(category, tile);
        persist();
    }

    public static void reorderTile(SifrantCategory category, int from, int to) {
        List<SifrantTile> tiles = category.getTiles();
        if (from < 0 || to < 0 || from >= tiles.size() || to >= tiles.size()) return;
        tiles.add(to, tiles.remove(from));
    }

    public static void moveTileToCategory(SifrantCategory from, SifrantTile tile, SifrantCategory to) {
        // the same category is a no-op; the tile object moves as it is, keeping its label and
        // hidden state, and no deletion is recorded
        if (from == to) return;
        from.getTiles().remove(tile);
        to.getTiles().add(tile);
        persist();
    }

    public static int missingTileCount() {
        int count = 0;
        for (SifrantCategory category : layout().getCategories()) {
            for (SifrantTile tile : category.getTiles()) {
                if (tile.isMissing()) count++;
            }
        }
        return count;
    }

    /**
     * removes every tile whose article is missing, saving once when anything was removed
     *
     * @return how many tiles were removed
     */
    public static int removeMissingTiles() {
        int removed = 0;
        for (SifrantCategory category : layout().getCategories()) {
            Iterator<SifrantTile> it = category.getTiles().iterator();
            while (it.hasNext()) {
                // the iterator's remove keeps the walk valid while tiles are dropped
                if (it.next().isMissing()) {
                    it.remove();
                    removed++;
                }
            }
        }
        if (removed > 0) persist();
        return removed;
    }

    /**
     * applies a list of placements in one save
     * <p>
     * each article is placed into the category of the given name (created when missing), or moved there
     * from the category already holding it; tiles still labelled with the previous name get the new one
     *
     * @param placements one per article, carrying its code, names and target category
     * @return categories created for names that did not yet exist
     */
    public static int placeImported(List<Placement> placements) {
        boolean changed = false;
        int categoriesAdded = 0;
        for (Placement placement : placements) {
            // the code is trimmed and never null, so empty means no code was given
            if (placement.code.isEmpty()) continue;

            // a null or blank category skips placing; the rename pass below still runs for this
            // code
            if (placement.category != null && !placement.category.trim().isEmpty()) {
                SifrantCategory category = categoryNamed(placement.category);
                if (category == null) {
                    category = new SifrantCategory(UUID.randomUUID().toString(), LOCAL_KEY_PREFIX + UUID.randomUUID().toString(), placement.category.trim(), 2);
                    layout().getCategories().add(category);
                    categoriesAdded++;
                    changed = true;
                }
                // looked up after the category may have been created; when no category holds the
                // code a new tile is made, labelled with the code when no name was given
                List<SifrantCategory> holding = categoriesHolding(placement.code);
                if (holding.isEmpty()) {
                    category.getTiles().add(new SifrantTile(placement.code, placement.name.isEmpty() ? placement.code : placement.name));
                    clearTombstonesFor(placement.code);
                    changed = true;
                } else if (!holding.contains(category)) {
                    // only the first holding category gives up its tile; the code stays in any
                    // other category that holds it
                    SifrantCategory from = holding.get(0);
                    SifrantTile tile = tileIn(from, placement.code);
                    from.getTiles().remove(tile);
                    category.getTiles().add(tile);
                    changed = true;
                }
            }

            // only tiles still carrying the previous name are renamed, so a label chosen by the user survives
            for (SifrantCategory category : categoriesHolding(placement.code)) {
                SifrantTile tile = tileIn(category, placement.code);
                // nothing to rename when either name is empty or they are equal
                if (placement.previousName.isEmpty() || placement.name.isEmpty() || placement.name.equals(placement.previousName)) continue;

                if (tile.getLabel().trim().equals(placement.previousName)) {
                    tile.setLabel(placement.name);
                    changed = true;
                }
            }
        }
        // one save for the whole batch, and none when nothing changed
        if (changed) persist();
        return categoriesAdded;
    }

    private static SifrantCategory categoryNamed(String name) {
        String wanted = name.trim();
        for (SifrantCategory category : layout().getCategories()) {
            // names match trimmed and ignoring case; the first match wins
            if (category.getName().trim().equalsIgnoreCase(wanted)) return category;
        }
        return null;
    }

    /**
     * @return whether the server touchscreen json has any categories to reset to
     */
    public static boolean canResetToServerLayout() {
        String serverJson = GPersistentTouchscreen.Get();
        return !TouchscreenSifrantBuilder.categoryElements(TouchscreenSifrantBuilder.parse(serverJson)).isEmpty();
    }

    /**
     * rebuilds the layout from the server touchscreen json, discarding the local edits, then saves and uploads it best-effort
     */
    public static void resetToServerLayout() {
        TouchscreenSifrant rebuilt = TouchscreenSifrantBuilder.buildFrom(GPersistentTouchscreen.Get());
        // save makes the rebuilt layout the cached one, so later edits apply to it
        TouchscreenSifrantSync.uploadBestEffort(TouchscreenSifrantStore.save(rebuilt));
    }

    private static void tombstone(SifrantCategory category, SifrantTile tile) {
        TouchscreenSifrant layout = layout();
        for (TouchscreenSifrant.DeletedTile deleted : layout.getDeletedTiles()) {
            // one record per code; deleting the same code from another category keeps the first
            // category id
            if (deleted.getCode().equals(tile.getCode())) return;
        }
        layout.getDeletedTiles().add(new TouchscreenSifrant.DeletedTile(category.getId(), tile.getCode()));
    }

    private static void clearTombstonesFor(String code) {
        Iterator<TouchscreenSifrant.DeletedTile> it = layout().getDeletedTiles().iterator();
        while (it.hasNext()) {
            // every record for the code is dropped, whichever category it came from
            if (it.next().getCode().equals(code)) it.remove();
        }
    }

    private static void persist() {
        TouchscreenSifrant layout = layout();
        // the save itself runs on the calling thread; only the upload is in the background, and
        // only when the station shares its layout
        TouchscreenSifrantSync.uploadBestEffort(TouchscreenSifrantStore.save(layout));
    }

    /**
     * one article and the category it should be placed in
     */
    public static final class Placement {
        final String code;
        final String name;
        final String previousName;
        final String category;

        public Placement(String code, String name, String previousName, String category) {
            this.code = code == null ? "" : code.trim();
            this.name = name == null ? "" : name.trim();
            this.previousName = previousName == null ? "" : previousName.trim();
            // kept as given, untrimmed and possibly null; placeImported checks and trims it where
            // used
            this.category = category;
        }
    }
}
