package si.valrinia.POS_local.common.touchscreen_sifrant;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreenSifrant;
import si.valrinia.POS_local.data.sqlite.CategoryStore;

/**
 * persists the touchscreen sifrant and keeps a cached copy of it
 */
public class TouchscreenSifrantStore {

    private static TouchscreenSifrant cached;
    // whether cached was last flagged against the article index
    private static boolean cachedFlaggedAgainstArticles;
    // the touchscreen json the cached layout was built from; null when it came from the store
    private static String cachedFromRawTouchscreen;
    // bumped on every save and invalidate
    private static int revision;

    /**
     * returns the full layout, building it from the server json when none is stored
     * <p>
     * never null; the cached layout is reused while the json it was built from is unchanged
     */
    public static synchronized TouchscreenSifrant load() {
        // a layout built from json is reused only while the preference json is unchanged; one read
        // from the store or saved is reused regardless
        if (cached != null && (cachedFromRawTouchscreen == null || cachedFromRawTouchscreen.equals(GPersistentTouchscreen.Get()))) {
            // flagged again, but only when the article index has since arrived
            if (!cachedFlaggedAgainstArticles && GGlobals.articleLookupReady()) {
                flagMissingTiles(cached);
                cachedFlaggedAgainstArticles = true;
            }
            return cached;
        }
        // the store comes first; the server json is used only when nothing is stored
        TouchscreenSifrant layout = loadStored();
        String builtFrom = null;
        if (layout == null) {
            String json = GPersistentTouchscreen.Get();
            layout = TouchscreenSifrantBuilder.buildFrom(json);
            builtFrom = json;
        } else {
            // flags saved with a stored layout are recomputed against the current index
            flagMissingTiles(layout);
        }
        cached = layout;
        cachedFromRawTouchscreen = builtFrom;
        // only once the index has answered, so a layout read before it arrived is flagged again when it first can be
        cachedFlaggedAgainstArticles = GGlobals.articleLookupReady();
        return layout;
    }

    /**
     * the stored layout, or null when none has ever been saved
     * <p>
     * does not build one from the server json
     */
    public static synchronized TouchscreenSifrant loadStored() {
        TouchscreenSifrant stored = store().load();
        // the preference is read only when the store holds nothing
        return stored != null ? stored : copyFromPreference();
    }

    /**
     * moves a layout kept as json in the preference into the store
     */
    private static TouchscreenSifrant copyFromPreference() {
        TouchscreenSifrant stored = parse(GPersistentTouchscreenSifrant.Get());
        if (stored == null) return null;
        // the preference is cleared only after the store save returns, so an exception there
        // leaves the preference copy in place
        store().save(stored);
        // one copy is enough
        GPersistentTouchscreenSifrant.Set("");
        return stored;
    }

    /**
     * the stored layout as json. empty when none is stored
     */
    public static synchronized String storedJson() {
        TouchscreenSifrant stored = loadStored();
        return stored == null ? "" : serialize(stored);
    }

    /**
     * forgets the stored layout, so the next {@link #load} rebuilds it from the
     * server json
     */
    public static synchronized void clear() {
        store().clear();
        GPersistentTouchscreenSifrant.Set("");
        invalidate();
    }

    public static synchronized int revision() {
        return revision;
    }

    public static synchronized String serialize(TouchscreenSifrant layout) {
        return GsonProvider.get().toJson(layout);
    }

    public static synchronized void invalidate() {
        cached = null;
        cachedFromRawTouchscreen = null;
        cachedFlaggedAgainstArticles = false;
        // bumped so callers holding an older revision can tell the layout changed
        revision++;
    }

    /**
     * parses a stored layout; null when the json is empty, unreadable or of an older schema version
     */
    public static TouchscreenSifrant parse(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            TouchscreenSifrant layout = GsonProvider.get().fromJson(json, TouchscreenSifrant.class);
            // a version below 2 is rejected here, so load rebuilds from the server json instead
            if (layout == null || layout.getSchemaVersion() < 2) return null;
            return layout;
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized String save(TouchscreenSifrant layout) {
        // an older schema version is raised to the current one
        if (layout.getSchemaVersion() < 2) {
            layout.setSchemaVersion(2);
        }
        store().save(layout);
        // the saved object becomes the cached one, so later load calls return this instance
        cached = layout;
        cachedFromRawTouchscreen = null;
        // the next load flags the tiles, or waits until the index is ready when it is not yet
        cachedFlaggedAgainstArticles = false;
        revision++;
        return serialize(layout);
    }

    private static void flagMissingTiles(TouchscreenSifrant layout) {
        for (SifrantCategory category : layout.getCategories()) {
            for (SifrantTile tile : category.getTiles()) {
                tile.setMissing(TouchscreenSifrantBuilder.isMissing(tile.getCode()));
            }
        }
    }

    private static CategoryStore store() {
        return CategoryStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
    }
}
