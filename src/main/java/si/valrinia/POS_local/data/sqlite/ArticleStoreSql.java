/*
 * Keeps the article list in one SQLite table and implements each ArticleStore operation against
 * it, each write in its own transaction on the shared Database handle. replaceAll is the import
 * path. It snapshots operator overrides, suppressed codes and local rows, then wipes the imported
 * rows. ArticleMerge builds the new imported rows, which are inserted, and the surviving local
 * rows are ranked after them. Device-side writes mint L-prefixed codes, append at the end of ord,
 * record per-field overrides and suppress deleted imported codes, and replaceAll reads all of this
 * back on the next import.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Articles of two origins share one table. "valrinia" rows come from the import and are replaced
 * as a whole, while "local" rows are created on the device and outlive imports. The ord column
 * gives the list order for both.
 */
class ArticleStoreSql implements ArticleStore {

    private static final String TABLE = "articles";
    /**
     * Shared suppression table; rows written here carry kind SUPPRESSED_KIND, and suppressedCodes
     * reads only those.
     */
    private static final String SUPPRESSED = "suppressed";
    private static final String SUPPRESSED_KIND = "article";
    /** Prefix of locally minted article codes. */
    private static final String LOCAL_CODE_PREFIX = "L";
    /**
     * Zero-pads to at least four digits, so 7 becomes L0007 while 12345 stays L12345.
     */
    private static final String LOCAL_CODE_FORMAT = "L%04d";

    private final Database database;

    ArticleStoreSql(Context context) {
        this.database = Database.get(context);
    }

    @Override
    public void replaceAll(ArticleCatalogue catalogue) {
        List<ArticleRecord> fresh = catalogue.getArticles();
        // An empty catalogue leaves the stored articles untouched.
        if (fresh.isEmpty()) return;

        // The whole merge runs in one transaction. An exception skips setTransactionSuccessful, so
        // endTransaction rolls the table back to its pre-import state. The empty-catalogue return
        // happens before this, so the import timestamp is not refreshed either.
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Capture the operator's per-field edits keyed by code BEFORE wiping.
            Map<String, ArticleRecord> overriddenByCode = overriddenByCode(db);
            // Codes of imported articles the operator deleted.
            Set<String> suppressed = new HashSet<>(suppressedCodes());

            // Local rows in stored order, plus a code index for the adoption
            // match; first local row wins on a duplicate code.
            List<ArticleRecord> locals = localRowsInOrder(db);
            // Keys are trimmed codes and blank codes are left out, so a local row without a code
            // can never be adopted.
            Map<String, ArticleRecord> localsByCode = new HashMap<>();
            for (ArticleRecord local : locals) {
                String code = ArticleMerge.trimmed(local.getCode());
                if (!code.isEmpty() && !localsByCode.containsKey(code)) localsByCode.put(code, local);
            }

            // Only imported rows are wiped; local rows share the table and survive.
            db.delete(TABLE, "origin = ?", new String[]{"valrinia"});
            // ArticleMerge builds the imported rows from the fresh catalogue, the captured
            // overrides, the suppressed codes and the local code index. These snapshots were taken
            // before the delete, so the merge still sees the operator's edits to the wiped rows.
            List<ArticleRecord> replays =
                    ArticleMerge.importedRows(fresh, overriddenByCode, suppressed,
                            localsByCode);
            // The returned codes name local rows that the imported rows take over; those local
            // rows are removed just below.
            Set<String> adopted = ArticleMerge.adoptedCodes(replays, localsByCode);

            // Drop the local rows whose codes the import adopted and collect the
            // ids of every local row that stays so it can be re-ranked below.
            List<Long> keptLocalIds = new ArrayList<>();
            // locals is in ord order, so keptLocalIds keeps the old relative order of the
            // survivors. Matching uses the trimmed code, the same key as localsByCode.
            for (ArticleRecord local : locals) {
                if (adopted.contains(ArticleMerge.trimmed(local.getCode()))) {
                    db.delete(TABLE, "id = ?",
                            new String[]{String.valueOf(local.getId())});
                } else {
                    keptLocalIds.add(local.getId());
                }
            }

            // Imported rows go in their merged order.
            SQLiteStatement insert = db.compileStatement(INSERT_SQL);
            // One compiled statement is reused for every imported row and is closed in finally
            // even if an insert throws.
            try {
                for (ArticleRecord r : replays) {
                    bind(insert, r);
                    // Each row keeps the ord it carries from ArticleMerge, since bind copies
                    // getOrd into the ord column.
                    insert.executeInsert();
                }
            } finally {
                insert.close();
            }

            // Re-rank the remaining local rows after the imported ones, keeping
            // their existing stored order.
            int nextRank = replays.size();
            // Locals are numbered from replays.size() upward. With 5 imported rows and kept locals
            // X then Y, X gets ord 5 and Y gets 6.
            for (long localId : keptLocalIds) {
                ContentValues rank = new ContentValues();
                rank.put("ord", nextRank++);
                db.update(TABLE, rank, "id = ?", new String[]{String.valueOf(localId)});
            }

            // Stamps the articles_imported_at meta key that getImportedAt reads back.
            Meta.markImported(db, "articles_imported_at");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Binds one record to INSERT_SQL by position, with indices 1 to 11 following its column list.
     * clearBindings first drops values left over from the previous row. has_price is taken from
     * the record as is, not recomputed from the price. origin and overridden_fields must be
     * non-null because bindString rejects null.
     */
    private static void bind(SQLiteStatement s, ArticleRecord a) {
        s.clearBindings();
        s.bindLong(1, a.getOrd());
        bindNullable(s, 2, a.getCode());
        bindNullable(s, 3, a.getName());
        bindNullable(s, 4, a.getPrice());
        bindNullable(s, 5, a.getBarcode());
        bindNullable(s, 6, a.getTaxRate());
        bindNullable(s, 7, a.getRazvrstitev());
        bindNullable(s, 8, a.getUnit());
        s.bindLong(9, a.getHasPrice() ? 1 : 0);
        s.bindString(10, a.getOrigin());
        s.bindString(11, a.getOverriddenFields());
    }

    /**
     * Binds SQL NULL for a null value, since bindString does not accept null.
     */
    private static void bindNullable(SQLiteStatement s, int index, String value) {
        if (value == null) s.bindNull(index);
        else s.bindString(index, value);
    }

    /**
     * The column order here fixes the bind indices used in bind, so a new column needs both a
     * placeholder and a matching index there.
     */
    private static final String INSERT_SQL =
            "INSERT INTO " + TABLE
                    + " (ord, code, name, price, barcode, tax_rate, razvrstitev, unit,"
                    + " has_price, origin, overridden_fields)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    /** The operator's saved per-field overrides, keyed by code, read
     *  from the current (pre-wipe) table. */
    private static Map<String, ArticleRecord> overriddenByCode(SQLiteDatabase db) {
        // Only imported rows with a non-empty overridden_fields are read. Rows arrive in ord
        // order, so if two share a code the later one replaces the earlier in the map. Keys are
        // the codes as stored, untrimmed.
        Map<String, ArticleRecord> map = new HashMap<>();
        for (ArticleRecord a : readAll(db.query(TABLE, null,
                "origin = ? AND overridden_fields <> ''",
                new String[]{"valrinia"}, null, null, "ord ASC"))) {
            map.put(a.getCode(), a);
        }
        return map;
    }

    /**
     * Returned in ord order; replaceAll relies on this to keep the locals' sequence when it
     * re-ranks them.
     */
    private static List<ArticleRecord> localRowsInOrder(SQLiteDatabase db) {
        return readAll(db.query(TABLE, null, "origin = ?",
                new String[]{"local"}, null, null, "ord ASC"));
    }

    /**
     * The record's own code and origin are not used: a fresh L code is minted and the row is
     * stored as local. Minting and inserting share one transaction. Returns the row id from
     * SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    @Override
    public long insert(ArticleRecord record) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            long id = insertLocal(db, record, nextLocalCode(db));
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies updates first, then inserts newRecords as local rows, all in one transaction. Each
     * new record must have a non-null code, and a blank one gets a minted code. The records are
     * changed in place: code, origin and id are set. Codes are minted one at a time against the
     * growing table, so if L0004 is the highest stored code, two blank records get L0005 and
     * L0006.
     */
    @Override
    public void importArticles(List<ArticleRecord> newRecords, List<ArticleRecord> updates) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            for (ArticleRecord r : updates) update(r);
            for (ArticleRecord r : newRecords) {
                // Keep the supplied code, else mint a local one.
                String code = r.getCode().trim();
                if (code.isEmpty()) code = nextLocalCode(db);
                r.setCode(code);
                r.setOrigin("local");
                r.setId(insertLocal(db, r, code));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends the row at ord MAX+1 with the given code, origin local and no overrides. has_price
     * is derived from the price through ArticleRowMapper.hasPrice rather than copied from the
     * record.
     */
    private static long insertLocal(SQLiteDatabase db, ArticleRecord r, String code) {
        ContentValues v = new ContentValues();
        v.put("ord", nextOrd(db));
        v.put("code", code);
        v.put("name", r.getName());
        v.put("price", r.getPrice());
        v.put("barcode", r.getBarcode());
        v.put("tax_rate", r.getTaxRate());
        v.put("razvrstitev", r.getRazvrstitev());
        v.put("unit", r.getUnit());
        v.put("has_price", ArticleRowMapper.hasPrice(r.getPrice()) ? 1 : 0);
        v.put("origin", "local");
        v.put("overridden_fields", "");
        return db.insert(TABLE, null, v);
    }

    /**
     * Looks the stored row up by id; an unknown id commits an empty transaction and returns
     * without error.
     */
    @Override
    public void update(ArticleRecord record) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            ArticleRecord existing = getById(record.getId());
            if (existing == null) {
                db.setTransactionSuccessful();
                return;
            }
            // overridden_fields is derived from what actually changed against
            // the stored row. code/origin/ord are not updated here.
            ContentValues v = new ContentValues();
            v.put("name", record.getName());
            v.put("price", record.getPrice());
            v.put("barcode", record.getBarcode());
            v.put("tax_rate", record.getTaxRate());
            v.put("razvrstitev", record.getRazvrstitev());
            v.put("unit", record.getUnit());
            v.put("has_price", ArticleRowMapper.hasPrice(record.getPrice()) ? 1 : 0);
            // ArticleMerge.overridesAfterEdit compares the row read above with the edited record,
            // so the stored values must be fetched before this update overwrites them.
            v.put("overridden_fields", ArticleMerge.overridesAfterEdit(existing, record));
            db.update(TABLE, v, "id = ?", new String[]{String.valueOf(record.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An unknown id is a silent no-op. A known one is removed, and if it is imported its code is
     * also recorded in the suppressed table.
     */
    @Override
    public void delete(long id) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            ArticleRecord existing = getById(id);
            if (existing == null) {
                db.setTransactionSuccessful();
                return;
            }
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
            // A deleted imported article would come back with the next import,
            // so its code is suppressed. A local draft skips this.
            if (!existing.isLocal()) {
                // The row carries kind, the stored code and Meta.now as suppressed_at; replace
                // overwrites a conflicting row instead of failing.
                ContentValues v = new ContentValues();
                v.put("kind", SUPPRESSED_KIND);
                v.put("code", existing.getCode());
                v.put("suppressed_at", Meta.now());
                db.replace(SUPPRESSED, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties overridden_fields for one imported row. For a local row or an unknown id the where
     * clause matches nothing. This is a single statement without an explicit transaction.
     */
    @Override
    public void clearOverrides(long id) {
        ContentValues v = new ContentValues();
        v.put("overridden_fields", "");
        database.writable().update(TABLE, v,
                "id = ? AND origin = ?",
                new String[]{String.valueOf(id), "valrinia"});
    }

    /**
     * Returns distinct non-blank rates, trimmed both in SQL and again in Java.
     */
    @Override
    public List<String> distinctTaxRates() {
        List<String> rates = new ArrayList<>();
        Cursor c = database.writable().rawQuery(
                "SELECT DISTINCT TRIM(tax_rate) FROM " + TABLE
                        + " WHERE tax_rate IS NOT NULL AND TRIM(tax_rate) <> ''",
                null);
        try {
            while (c.moveToNext()) rates.add(c.getString(0).trim());
        } finally {
            c.close();
        }
        // Numeric rates sort by value; if either side doesn't parse, by text.
        Collections.sort(rates, new Comparator<String>() {
            // Example: 9.5 and 22 both parse, so 9.5 sorts first, whereas text order would put 22
            // first.
            @Override
            public int compare(String left, String right) {
                Double leftValue = ArticleRowMapper.parsePrice(left);
                Double rightValue = ArticleRowMapper.parsePrice(right);
                if (leftValue != null && rightValue != null) {
                    return leftValue.compareTo(rightValue);
                }
                return left.compareTo(right);
            }
        });
        return rates;
    }

    /**
     * DISTINCT compares trimmed values case-sensitively, so kg and KG are both returned; NOCASE
     * affects only their order.
     */
    @Override
    public List<String> distinctUnits() {
        List<String> units = new ArrayList<>();
        Cursor c = database.writable().rawQuery(
                "SELECT DISTINCT TRIM(unit) FROM " + TABLE
                        + " WHERE unit IS NOT NULL AND TRIM(unit) <> '' ORDER BY TRIM(unit) COLLATE NOCASE",
                null);
        try {
            while (c.moveToNext()) units.add(c.getString(0));
        } finally {
            c.close();
        }
        return units;
    }

    /**
     * Everything currently suppressed, as bare codes.
     */
    @Override
    public List<String> suppressedCodes() {
        // Reads only rows of kind article and returns the codes as stored, with no ORDER BY.
        List<String> codes = new ArrayList<>();
        Cursor c = database.writable().query(SUPPRESSED,
                new String[]{"code"}, "kind = ?",
                new String[]{SUPPRESSED_KIND}, null, null, null);
        try {
            while (c.moveToNext()) codes.add(c.getString(0));
        } finally {
            c.close();
        }
        return codes;
    }

    /**
     * Removes local and imported rows alike; the suppressed table and the import timestamp are
     * left as they are.
     */
    @Override
    public void deleteAll() {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Local rows, suppressed codes and the import timestamp are kept.
     */
    @Override
    public void deleteImported() {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            db.delete(TABLE, "origin = ?", new String[]{"valrinia"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int count() {
        // COUNT(*) always yields one row; the 0 fallback covers only a cursor without one.
        Cursor c = database.writable().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public int countImported() {
        Cursor c = database.writable().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE origin = ?",
                new String[]{"valrinia"});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Exact match on the stored code, with no trimming or folding, unlike search.
     */
    @Override
    public ArticleRecord getByCode(String code) {
        return first("code = ?", code);
    }

    @Override
    public ArticleRecord getByBarcode(String barcode) {
        return first("barcode = ?", barcode);
    }

    /**
     * The limit of 1 stops the read after the first row with this id.
     */
    @Override
    public ArticleRecord getById(long id) {
        List<ArticleRecord> result = readAll(database.writable().query(
                TABLE, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null, "1"));
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public List<ArticleRecord> getAll() {
        return readAll(database.writable().query(TABLE, null, null, null, null, null, "ord ASC"));
    }

    /**
     * Filters getAll in memory: a row matches when the folded query is a substring of its folded
     * name, code and barcode. offset counts matches, not rows, and a negative offset counts as 0.
     * A limit of 0 or less returns every remaining match. With offset 2 and limit 3, the first two
     * matches are skipped and the next three returned. An empty query matches every row.
     */
    @Override
    public List<ArticleRecord> search(String query, int limit, int offset) {
        String needle = fold(query);
        List<ArticleRecord> matches = new ArrayList<>();
        int seen = 0;
        for (ArticleRecord a : getAll()) {
            if (!searchTextOf(a).contains(needle)) continue;
            if (seen++ < Math.max(0, offset)) continue;
            matches.add(a);
            if (limit > 0 && matches.size() >= limit) break;
        }
        return matches;
    }

    /**
     * Returns an empty string when no import has been stamped yet.
     */
    @Override
    public String getImportedAt() {
        String value = Meta.get(database.writable(), "articles_imported_at");
        return value == null ? "" : value;
    }

    // ------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------

    private ArticleRecord first(String where, String value) {
        // A null value returns null without running a query, since a null selection argument
        // cannot be bound. Ordering by ord with limit 1 makes the lowest-ord row win when several
        // share a code or barcode.
        if (value == null) return null;
        List<ArticleRecord> result = readAll(database.writable().query(
                TABLE, null, where, new String[]{value}, null, null, "ord ASC", "1"));
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Used by insertLocal, so each new local row lands after every existing row, imported or
     * local.
     */
    private static int nextOrd(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT MAX(ord) FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) + 1 : 0;
        } finally {
            c.close();
        }
    }

    /**
     * The next free {@code L####} code, one above the highest {@code L}-prefixed
     * code stored in the table. A code whose remainder isn't an integer
     * counts as 0.
     */
    private static String nextLocalCode(SQLiteDatabase db) {
        // LIKE is case-insensitive for ASCII, so codes such as LX or lowercase l-codes are fetched
        // too; numberOfLocalCode scores those 0. Example: stored L0007, L12 and LX give max 12 and
        // the result L0013. A table with no such code gives L0001.
        Cursor c = db.query(TABLE, new String[]{"code"},
                "code LIKE ?", new String[]{LOCAL_CODE_PREFIX + "%"}, null, null, null);
        int max = 0;
        try {
            while (c.moveToNext()) {
                int n = numberOfLocalCode(c.getString(0));
                if (n > max) max = n;
            }
        } finally {
            c.close();
        }
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, LOCAL_CODE_FORMAT, max + 1);
    }

    /** The numeric part of a {@code L<digits>} code, or {@code 0} if the code
     *  is null/too-short/not-{@code L}-prefixed or its remainder isn't an
     *  integer. */
    private static int numberOfLocalCode(String code) {
        if (code == null || code.length() < 2
                || !code.startsWith(LOCAL_CODE_PREFIX)) return 0;
        try {
            // Whitespace after the prefix is trimmed, so L 12 reads as 12. A number beyond int
            // range throws NumberFormatException and counts as 0.
            return Integer.parseInt(code.substring(LOCAL_CODE_PREFIX.length()).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Closes the cursor in every case, so callers hand it over and must not reuse it.
     */
    private static List<ArticleRecord> readAll(Cursor c) {
        List<ArticleRecord> result = new ArrayList<>();
        try {
            while (c.moveToNext()) result.add(read(c));
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Needs a cursor with every column present by name, because getColumnIndexOrThrow throws if
     * one is missing. Every query that feeds readAll passes a null projection for this reason.
     * has_price is true only for the stored value 1.
     */
    private static ArticleRecord read(Cursor c) {
        ArticleRecord a = new ArticleRecord();
        a.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        a.setOrd(c.getInt(c.getColumnIndexOrThrow("ord")));
        a.setCode(c.getString(c.getColumnIndexOrThrow("code")));
        a.setName(c.getString(c.getColumnIndexOrThrow("name")));
        a.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
        a.setBarcode(c.getString(c.getColumnIndexOrThrow("barcode")));
        a.setTaxRate(c.getString(c.getColumnIndexOrThrow("tax_rate")));
        a.setRazvrstitev(c.getString(c.getColumnIndexOrThrow("razvrstitev")));
        a.setUnit(c.getString(c.getColumnIndexOrThrow("unit")));
        a.setHasPrice(c.getInt(c.getColumnIndexOrThrow("has_price")) == 1);
        a.setOrigin(c.getString(c.getColumnIndexOrThrow("origin")));
        a.setOverriddenFields(c.getString(c.getColumnIndexOrThrow("overridden_fields")));
        return a;
    }

    /**
     * Joins name, code and barcode with spaces and folds the result, so a query can hit any of the
     * three.
     */
    private static String searchTextOf(ArticleRecord a) {
        return fold(a.getName() + " " + a.getCode() + " " + a.getBarcode());
    }

    /**
     * Lower-cases and folds the diacritics č, ć, š, ž and đ to plain ASCII
     * letters for search matching.
     */
    static String fold(String input) {
        if (input == null) return "";
        // Lower-casing first means Č and Š become č and š and then fold as well. Locale.ROOT
        // avoids locale-specific case rules.
        String lower = input.toLowerCase(java.util.Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            switch (c) {
                case 'č':
                case 'ć':
                    out.append('c');
                    break;
                case 'š':
                    out.append('s');
                    break;
                case 'ž':
                    out.append('z');
                    break;
                case 'đ':
                    out.append('d');
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }
}
