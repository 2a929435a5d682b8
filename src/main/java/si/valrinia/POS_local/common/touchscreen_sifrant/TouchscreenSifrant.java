package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.List;

/** The local, editable touchscreen sifrant. */
public class TouchscreenSifrant {

    /** The schema version this build writes. */
    public static final int SCHEMA_VERSION = 2;

    /** A tile removed locally, together with the group it was removed from. */
    public static class DeletedTile {
        private String categoryId;
        private String code;

        public DeletedTile() {}

        public DeletedTile(String categoryId, String code) {
            this.categoryId = categoryId;
            this.code = code;
        }

        /**
         * These getters never return null; a missing value reads as "".
         */
        public String getCategoryId() { return categoryId == null ? "" : categoryId; }
        public String getCode() { return code == null ? "" : code; }
    }

    /** The schema version this data was written with. */
    private int schemaVersion;

    /** Hash of the server touchscreen JSON this copy was built from. */
    private String serverTouchscreenHash;

    /** Article codes known when the sifrant was built. */
    private List<String> knownArticleCodes;

    /** Server-keys of categories removed locally. */
    private List<String> deletedCategoryKeys;

    /** Tile deletions, scoped to the group they happened in. */
    private List<DeletedTile> deletedTiles;

    private List<SifrantCategory> categories;

    /**
     * This is 0 until it is set; buildFrom() sets SCHEMA_VERSION.
     */
    public int getSchemaVersion() { return schemaVersion; }
    public void setSchemaVersion(int schemaVersion) { this.schemaVersion = schemaVersion; }

    public String getServerTouchscreenHash() {
        // An absent hash reads as "".
        return serverTouchscreenHash == null ? "" : serverTouchscreenHash;
    }
    public void setServerTouchscreenHash(String serverTouchscreenHash) {
        this.serverTouchscreenHash = serverTouchscreenHash;
    }

    public List<String> getKnownArticleCodes() {
        // The list is created lazily and kept, so items added to the returned list persist. The
        // setters store the given list itself and may store null; the next get then replaces the
        // null with an empty list.
        if (knownArticleCodes == null) knownArticleCodes = new ArrayList<>();
        return knownArticleCodes;
    }
    public void setKnownArticleCodes(List<String> knownArticleCodes) {
        this.knownArticleCodes = knownArticleCodes;
    }

    public List<String> getDeletedCategoryKeys() {
        if (deletedCategoryKeys == null) deletedCategoryKeys = new ArrayList<>();
        return deletedCategoryKeys;
    }
    public void setDeletedCategoryKeys(List<String> deletedCategoryKeys) {
        this.deletedCategoryKeys = deletedCategoryKeys;
    }

    public List<DeletedTile> getDeletedTiles() {
        if (deletedTiles == null) deletedTiles = new ArrayList<>();
        return deletedTiles;
    }
    public void setDeletedTiles(List<DeletedTile> deletedTiles) {
        this.deletedTiles = deletedTiles;
    }

    public List<SifrantCategory> getCategories() {
        // Same lazy rule as the other lists: the result is never null and stays attached to this
        // object.
        if (categories == null) categories = new ArrayList<>();
        return categories;
    }
    public void setCategories(List<SifrantCategory> categories) { this.categories = categories; }
}
