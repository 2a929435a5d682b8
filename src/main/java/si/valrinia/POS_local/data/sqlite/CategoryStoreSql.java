/*
 * Stores a TouchscreenSifrant layout in SQLite as categories with ordered tiles, plus three sets:
 * deleted category keys, deleted tiles and known article codes. save wipes all five tables and
 * rewrites them from the object inside one transaction, then stores the server hash in meta. clear
 * wipes the tables and also drops that key. load treats the meta hash as the marker that a layout
 * exists: it returns null without it, and otherwise rebuilds the object from the tables. List
 * positions survive the round trip through sort_order columns.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;

/**
 * SQLite-backed {@link CategoryStore}. Persists the schema-v2 touchscreen
 * layout across the {@code categories}, {@code category_articles},
 * {@code deleted_categories}, {@code deleted_category_articles} and
 * {@code category_known_articles} tables.
 *
 * <p>The layout fingerprint is stored as one row in the {@code meta} table
 * under {@link #META_LAYOUT_HASH}.</p>
 */
class CategoryStoreSql implements CategoryStore {

    /** {@code meta} key holding the server layout fingerprint. */
    static final String META_LAYOUT_HASH = "layout_server_hash";

    private static final String CATEGORIES = "categories";
    private static final String TILES = "category_articles";
    private static final String DELETED_CATEGORIES = "deleted_categories";
    private static final String DELETED_TILES = "deleted_category_articles";
    private static final String KNOWN_ARTICLES = "category_known_articles";

    private final Database database;

    CategoryStoreSql(Context context) {
        this.database = Database.get(context);
    }

    /**
     * Every read and write goes through the writable database.
     */
    private SQLiteDatabase db() {
        return database.writable();
    }

    @Override
    public TouchscreenSifrant load() {
        SQLiteDatabase db = db();
        String hash = Meta.get(db, META_LAYOUT_HASH);
        // A missing hash means nothing was saved or the layout was cleared; the tables are not
        // consulted then.
        if (hash == null) return null;

        TouchscreenSifrant sifrant = new TouchscreenSifrant();
        // The schema version is fixed at 2 on load rather than read from storage.
        sifrant.setSchemaVersion(2);
        sifrant.setServerTouchscreenHash(hash);
        sifrant.setCategories(readCategories(db));
        sifrant.setDeletedCategoryKeys(readColumn(db, DELETED_CATEGORIES, "server_key"));
        sifrant.setDeletedTiles(readDeletedTiles(db));
        sifrant.setKnownArticleCodes(readColumn(db, KNOWN_ARTICLES, "article_code"));
        return sifrant;
    }

    @Override
    public void save(TouchscreenSifrant sifrant) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The old rows are deleted first so the save replaces the layout as a whole. A failure
            // later in the save rolls this wipe back too.
            deleteAll(db);

            List<SifrantCategory> categories = sifrant.getCategories();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < categories.size(); i++) {
                SifrantCategory category = categories.get(i);
                // A null or blank id gets a random UUID, which is written back onto the caller's
                // category object.
                if (category.getId() == null || category.getId().trim().isEmpty()) {
                    category.setId(UUID.randomUUID().toString());
                }
                // The first category with a given id wins and later duplicates are dropped.
                // sort_order is the list index, so gaps are possible: ids A, B, A, C store sort
                // orders 0, 1 and 3, and load still returns A, B, C.
                if (!seen.add(category.getId())) continue;
                insertCategory(db, category, i);
            }

            // CONFLICT_IGNORE skips a row that breaks a table constraint instead of aborting the
            // save.
            for (String key : sifrant.getDeletedCategoryKeys()) {
                ContentValues v = new ContentValues();
                v.put("server_key", key);
                db.insertWithOnConflict(DELETED_CATEGORIES, null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            for (TouchscreenSifrant.DeletedTile tile : sifrant.getDeletedTiles()) {
                ContentValues v = new ContentValues();
                v.put("category_id", tile.getCategoryId());
                v.put("article_code", tile.getCode());
                db.insertWithOnConflict(DELETED_TILES, null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            for (String code : sifrant.getKnownArticleCodes()) {
                if (code == null) continue;
                ContentValues v = new ContentValues();
                v.put("article_code", code);
                db.insertWithOnConflict(KNOWN_ARTICLES, null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }

            // Once committed, this key makes load return a layout even when it has no categories.
            Meta.put(db, META_LAYOUT_HASH, sifrant.getServerTouchscreenHash());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike save, this also removes the meta hash, so load returns null afterwards.
     */
    @Override
    public void clear() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            deleteAll(db);
            db.delete("meta", "key = ?", new String[]{META_LAYOUT_HASH});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Leaves the meta hash in place; clear removes it separately.
     */
    private static void deleteAll(SQLiteDatabase db) {
        db.delete(TILES, null, null);
        db.delete(CATEGORIES, null, null);
        db.delete(DELETED_CATEGORIES, null, null);
        db.delete(DELETED_TILES, null, null);
        db.delete(KNOWN_ARTICLES, null, null);
    }

    /**
     * insertOrThrow raises on a failed insert, which skips setTransactionSuccessful in save and
     * rolls back the whole save. Each tile takes its list index as sort_order within its category.
     */
    private static void insertCategory(SQLiteDatabase db, SifrantCategory c, int sortOrder) {
        ContentValues v = new ContentValues();
        v.put("id", c.getId());
        v.put("server_key", c.getServerKey());
        v.put("name", c.getName());
        v.put("color", c.getColor());
        v.put("hidden", c.isHidden() ? 1 : 0);
        v.put("n_col", c.getnCol());
        v.put("sort_order", sortOrder);
        db.insertOrThrow(CATEGORIES, null, v);

        List<SifrantTile> tiles = c.getTiles();
        for (int i = 0; i < tiles.size(); i++) {
            SifrantTile t = tiles.get(i);
            ContentValues tv = new ContentValues();
            tv.put("category_id", c.getId());
            tv.put("sort_order", i);
            tv.put("article_code", t.getCode());
            tv.put("label", t.getLabel());
            tv.put("hidden", t.isHidden() ? 1 : 0);
            db.insertOrThrow(TILES, null, tv);
        }
    }

    /**
     * Categories come back in sort_order. Tiles are then attached by category_id, in sort_order
     * within each category, and a tile whose category is absent is skipped.
     */
    private static List<SifrantCategory> readCategories(SQLiteDatabase db) {
        List<SifrantCategory> out = new ArrayList<>();
        Map<String, SifrantCategory> byId = new HashMap<>();
        Cursor c = db.query(CATEGORIES,
                new String[]{"id", "server_key", "name", "color", "hidden", "n_col"},
                null, null, null, null, "sort_order ASC");
        try {
            while (c.moveToNext()) {
                // The constructor takes id, server key, name and n_col (column 5); color and
                // hidden are set afterwards.
                SifrantCategory category = new SifrantCategory(
                        c.getString(0), c.getString(1), c.getString(2), c.getInt(5));
                category.setColor(c.getString(3));
                category.setHidden(c.getInt(4) != 0);
                out.add(category);
                byId.put(category.getId(), category);
            }
        } finally {
            c.close();
        }

        Cursor tc = db.query(TILES,
                new String[]{"category_id", "article_code", "label", "hidden"},
                null, null, null, null, "category_id ASC, sort_order ASC");
        try {
            while (tc.moveToNext()) {
                SifrantCategory category = byId.get(tc.getString(0));
                if (category == null) continue;
                SifrantTile tile = new SifrantTile(tc.getString(1), tc.getString(2));
                tile.setHidden(tc.getInt(3) != 0);
                category.getTiles().add(tile);
            }
        } finally {
            tc.close();
        }
        return out;
    }

    private static List<TouchscreenSifrant.DeletedTile> readDeletedTiles(SQLiteDatabase db) {
        List<TouchscreenSifrant.DeletedTile> out = new ArrayList<>();
        // There is no ORDER BY, so deleted tiles come back in whatever order SQLite returns.
        Cursor c = db.query(DELETED_TILES, new String[]{"category_id", "article_code"},
                null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                out.add(new TouchscreenSifrant.DeletedTile(c.getString(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Reads one column of every row with no ORDER BY, so the list order is whatever SQLite
     * returns.
     */
    private static List<String> readColumn(SQLiteDatabase db, String table, String column) {
        List<String> out = new ArrayList<>();
        Cursor c = db.query(table, new String[]{column}, null, null, null, null, null);
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            c.close();
        }
        return out;
    }
}
