/*
 * Keeps the partners table in SQLite. It merges each full import with partners made on the device
 * and with user edits, and serves lookups, counts and search over the table. An import runs in one
 * transaction: it reads stored edits, suppressed codes, imported rows and local rows, and hands
 * them to PartnerMerge. It then writes the kept records, retires imported rows that vanished and
 * local rows whose code the import now holds, and renumbers local rows after the imported ones.
 * Edits go through update, which records overridden fields for later merges; delete adds a
 * suppression entry for an imported partner before retiring it.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Partner rows come in two kinds: "valrinia" rows from the import and "local" rows created on the
 * device. Removed partners are retired: deleted when no order refers to them, otherwise kept but
 * deactivated.
 */
class PartnerStoreSql implements PartnerStore {

    private static final String TABLE = "partners";
    private static final String LOCAL_CODE_PREFIX = "P";
    /**
     * Local codes are P plus at least four digits: 7 gives P0007, 12345 gives P12345.
     */
    private static final String LOCAL_CODE_FORMAT = LOCAL_CODE_PREFIX + "%04d";
    /**
     * Filter used by count, countImported and getAll; retired rows that orders still refer to stay
     * in the table with deactivated = 1 and are hidden by this filter.
     */
    private static final String VISIBLE = "deactivated = 0";
    /**
     * Suppression table, and the kind value that every partner entry is written and read with.
     */
    private static final String SUPPRESSED = "suppressed";
    private static final String SUPPRESSED_KIND = "partner";

    private final Database database;

    PartnerStoreSql(Context context) {
        database = Database.get(context);
    }

    @Override
    public void replaceAll(List<PartnerRecord> records) {
        // A null or empty import returns before touching the table, so it never retires any
        // partner.
        if (records == null || records.isEmpty()) {
            return;
        }
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // All four reads happen inside the transaction and before any write, so the merge sees
            // the table as it was before this import.
            Map<String, PartnerRecord> edited = overriddenByCode(db);
            Set<String> hidden = new HashSet<>(suppressedCodes());
            Map<String, Long> existing = valriniaIdsByCode(db);
            List<PartnerRecord> rivals = localRows(db);
            // Trimmed codes of the imported rows; a local row whose trimmed code matches one of
            // these is left out of byCode.
            Set<String> keys = new HashSet<>();
            for (String code : existing.keySet()) {
                keys.add(PartnerMerge.trimmed(code));
            }
            Map<String, PartnerRecord> byCode = new HashMap<>();
            // Local rows come active first, then by ord, so when several share a code an active
            // one is the row put in byCode; blank codes are skipped.
            for (PartnerRecord local : rivals) {
                String code = PartnerMerge.trimmed(local.getCode());
                if (!code.isEmpty() && !keys.contains(code) && !byCode.containsKey(code)) {
                    byCode.put(code, local);
                }
            }
            List<PartnerRecord> kept = PartnerMerge.importedRows(records, edited, hidden, byCode);
            Set<String> taken = new HashSet<>();
            Set<Long> won = new HashSet<>();
            // taken collects each kept code, trimmed, for the displacement check below.
            for (PartnerRecord partner : kept) {
                taken.add(PartnerMerge.trimmed(partner.getCode()));
                ContentValues values = imported(partner);
                // Removing each matched code leaves existing holding only imported rows that no
                // kept record uses; the lookup is on the untrimmed code.
                Long id = existing.remove(partner.getCode());
                // A kept record with no imported row of its code but a positive id rewrites that
                // row in place, origin column included, and its id goes into won so that row is
                // not retired below as displaced.
                if (id == null && partner.getId() > 0) {
                    id = partner.getId();
                    won.add(id);
                }
                if (id == null) {
                    db.insert(TABLE, null, values);
                } else {
                    db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
                }
            }
            // Imported rows missing from this import are deleted, or deactivated when orders refer
            // to them.
            retire(db, existing.values());
            List<Long> displaced = new ArrayList<>();
            // Every other local row, unless its id is in won, is retired when its trimmed code now
            // belongs to a kept record.
            for (PartnerRecord local : rivals) {
                if (won.contains(local.getId())) {
                    continue;
                }
                if (taken.contains(PartnerMerge.trimmed(local.getCode()))) {
                    displaced.add(local.getId());
                }
            }
            retire(db, displaced);
            // Local rows, deactivated ones too, get consecutive ord values from kept.size() upward
            // in their current ord order: with 3 kept records, local ords 0, 5, 9 become 3, 4, 5.
            int ord = kept.size();
            for (Long id : idsOf(db, "origin = ?", "local")) {
                ContentValues values = new ContentValues();
                values.put("ord", ord);
                db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
                ord++;
            }
            // Stores the import time under the key getImportedAt reads.
            Meta.markImported(db, "partners_imported_at");
            // If any step throws, this line is skipped and endTransaction rolls back every change
            // of the import.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Deletes each partner no order refers to; the referenced ones are deactivated instead.
    private static void retire(SQLiteDatabase db, Iterable<Long> ids) {
        for (Long raw : ids) {
            String[] args = {String.valueOf(raw)};
            // The IS NOT NULL filter matters: in SQL, NOT IN over a list holding a NULL is never
            // true, so a single order without a partner would block every delete.
            int deleted = db.delete(TABLE, "id = ? AND id NOT IN "
                    + "(SELECT partner_id FROM orders WHERE partner_id IS NOT NULL)", args);
            // deleted is also 0 for an id that no longer exists; the update then changes nothing.
            if (deleted == 0) {
                ContentValues values = new ContentValues();
                values.put("deactivated", 1);
                db.update(TABLE, values, "id = ?", args);
            }
        }
    }

    /**
     * Full column set for an imported record; deactivated is reset to 0, so a retired row that
     * returns in an import becomes visible again.
     */
    private static ContentValues imported(PartnerRecord partner) {
        ContentValues values = new ContentValues();
        values.put("ord", partner.getOrd());
        values.put("code", partner.getCode());
        values.put("name", partner.getName());
        values.put("street", partner.getStreet());
        values.put("post_code", partner.getPostCode());
        values.put("city", partner.getCity());
        values.put("phone", partner.getPhone());
        values.put("fax", partner.getFax());
        values.put("contact", partner.getContact());
        values.put("email", partner.getEmail());
        values.put("vat_id", partner.getVatId());
        values.put("tax_number", partner.getTaxNumber());
        values.put("vat_liable", partner.isVatLiable() ? 1 : 0);
        values.put("registration_number", partner.getRegistrationNumber());
        values.put("eslog_exchange", partner.getEslogExchange());
        values.put("eslog_barcodes", partner.getEslogBarcodes());
        values.put("origin", partner.getOrigin());
        values.put("overridden_fields", partner.getOverriddenFields());
        values.put("deactivated", 0);
        return values;
    }

    /**
     * Imported rows with at least one override, keyed by untrimmed code; with duplicate codes the
     * row with the highest ord wins, since later puts replace earlier ones.
     */
    private static Map<String, PartnerRecord> overriddenByCode(SQLiteDatabase db) {
        Map<String, PartnerRecord> result = new HashMap<>();
        Cursor c = db.query(TABLE, null,
                "origin = ? AND overridden_fields <> ''",
                new String[]{"valrinia"}, null, null, "ord ASC");
        for (PartnerRecord p : readAll(c)) {
            result.put(p.getCode(), p);
        }
        return result;
    }

    /**
     * Code to id for every imported row, deactivated ones included, so those too can be updated or
     * retired.
     */
    private static Map<String, Long> valriniaIdsByCode(SQLiteDatabase db) {
        Map<String, Long> result = new HashMap<>();
        Cursor c = db.query(TABLE, new String[]{"code", "id"},
                "origin = ?", new String[]{"valrinia"},
                null, null, null);
        try {
            while (c.moveToNext()) {
                result.put(c.getString(0), c.getLong(1));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static List<PartnerRecord> localRows(SQLiteDatabase db) {
        return readAll(db.query(TABLE, null,
                "origin = ?", new String[]{"local"},
                null, null, "deactivated ASC, ord ASC"));
    }

    /**
     * Ids matching a where clause with one argument, in ord order.
     */
    private static List<Long> idsOf(SQLiteDatabase db, String where, String value) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db.query(TABLE, new String[]{"id"}, where, new String[]{value},
                null, null, "ord ASC");
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    @Override
    public long insert(PartnerRecord partner) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("ord", nextOrd(db));
            values.put("code", nextLocalCode(db));
            putEditableColumns(values, partner);
            values.put("eslog_exchange", "");
            values.put("eslog_barcodes", "");
            values.put("origin", "local");
            values.put("overridden_fields", "");
            long id = db.insert(TABLE, null, values);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void update(PartnerRecord partner) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // The stored row is read first so the override list can be recomputed from old and new
            // values; an unknown id commits an empty transaction and changes nothing.
            PartnerRecord current = getById(partner.getId());
            if (current == null) {
                db.setTransactionSuccessful();
                return;
            }
            ContentValues values = new ContentValues();
            putEditableColumns(values, partner);
            values.put("overridden_fields", PartnerMerge.overridesAfterEdit(current, partner));
            db.update(TABLE, values, "id = ?", new String[]{String.valueOf(partner.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Columns a user may edit, shared by insert and update.
     */
    private static void putEditableColumns(ContentValues values, PartnerRecord partner) {
        values.put("name", partner.getName());
        values.put("street", partner.getStreet());
        values.put("post_code", partner.getPostCode());
        values.put("city", partner.getCity());
        values.put("phone", partner.getPhone());
        values.put("fax", partner.getFax());
        values.put("contact", partner.getContact());
        values.put("email", partner.getEmail());
        values.put("vat_id", partner.getVatId());
        values.put("tax_number", partner.getTaxNumber());
        values.put("vat_liable", partner.isVatLiable() ? 1 : 0);
        values.put("registration_number", partner.getRegistrationNumber());
    }

    @Override
    public void delete(long id) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            PartnerRecord partner = getById(id);
            if (partner == null) {
                db.setTransactionSuccessful();
                return;
            }
            // Imported partners get a suppression entry under their code; suppressedCodes returns
            // it, and replaceAll passes it to the merge on every later import. replace runs INSERT
            // OR REPLACE, so an entry that clashes with an existing one replaces it.
            if (!partner.isLocal()) {
                ContentValues hidden = new ContentValues();
                hidden.put("kind", SUPPRESSED_KIND);
                hidden.put("code", partner.getCode());
                hidden.put("suppressed_at", Meta.now());
                db.replace(SUPPRESSED, null, hidden);
            }
            // Local and imported partners alike are deleted if no order refers to them, otherwise
            // deactivated.
            retire(db, Collections.singletonList(id));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void clearOverrides(long id) {
        ContentValues values = new ContentValues();
        values.put("overridden_fields", "");
        database.writable().update(TABLE, values, "id = ? AND origin = ?",
                new String[]{String.valueOf(id), "valrinia"});
    }

    @Override
    public List<String> suppressedCodes() {
        List<String> codes = new ArrayList<>();
        Cursor c = database.writable().query(SUPPRESSED, new String[]{"code"},
                "kind = ?", new String[]{SUPPRESSED_KIND}, null, null, null);
        try {
            while (c.moveToNext()) {
                codes.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return codes;
    }

    /**
     * One above the highest ord across all rows, imported and deactivated ones included.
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
     * Scans every code starting with P, imported ones too, so a new local code is above any
     * numeric P code in the table: P0007 and P0012 give P0013. Locale.US keeps the digits ASCII
     * whatever the device locale.
     */
    private static String nextLocalCode(SQLiteDatabase db) {
        Cursor c = db.query(TABLE, new String[]{"code"},
                "code LIKE ?", new String[]{LOCAL_CODE_PREFIX + "%"},
                null, null, null);
        int highest = 0;
        try {
            while (c.moveToNext()) {
                int number = numberOfLocalCode(c.getString(0));
                if (number > highest) {
                    highest = number;
                }
            }
        } finally {
            c.close();
        }
        return String.format(Locale.US, LOCAL_CODE_FORMAT, highest + 1);
    }

    /**
     * Number after the leading P, or 0 for null, too short or non-numeric codes: "P0042" gives 42,
     * "PX1" gives 0.
     */
    private static int numberOfLocalCode(String code) {
        if (code == null || code.length() < 2 || !code.startsWith(LOCAL_CODE_PREFIX)) {
            return 0;
        }
        try {
            return Integer.parseInt(code.substring(1).trim());
        } catch (NumberFormatException notALocalCode) {
            return 0;
        }
    }

    @Override
    public void deleteImported() {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            retire(db, idsOf(db, "origin = ?", "valrinia"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int count() {
        // Counts visible rows of both origins.
        Cursor c = database.writable().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + VISIBLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public int countImported() {
        Cursor c = database.writable().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE origin = ? AND " + VISIBLE,
                new String[]{"valrinia"});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public PartnerRecord getByCode(String code) {
        // The code is trimmed and a blank one gives null; deactivated rows are not filtered out,
        // and among duplicate codes the lowest ord wins.
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        Cursor c = database.writable().query(TABLE, null, "code = ?",
                new String[]{code.trim()}, null, null, "ord ASC", "1");
        List<PartnerRecord> result = readAll(c);
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public PartnerRecord getById(long id) {
        Cursor c = database.writable().query(TABLE, null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null, "1");
        List<PartnerRecord> result = readAll(c);
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public Long idOfCode(String code) {
        // Same lookup rules as getByCode, reading only the id column.
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        Cursor c = database.writable().query(TABLE, new String[]{"id"},
                "code = ?", new String[]{code.trim()}, null, null, "ord ASC", "1");
        try {
            return c.moveToFirst() ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public List<PartnerRecord> getAll() {
        // Visible rows in ord order; search filters this list in memory.
        return readAll(database.writable().query(TABLE, null, VISIBLE,
                null, null, null, "ord ASC"));
    }

    @Override
    public List<PartnerRecord> search(String query, int limit) {
        // Matches the folded query against name, code and tax number.
        String needle = ArticleStoreSql.fold(query);
        List<PartnerRecord> result = new ArrayList<>();
        for (PartnerRecord partner : getAll()) {
            // Name, code and tax number are joined with spaces before folding, and a partner
            // matches when the folded needle is a substring of that text.
            String haystack = ArticleStoreSql.fold(partner.getName() + " "
                    + partner.getCode() + " " + partner.getTaxNumber());
            if (!haystack.contains(needle)) {
                continue;
            }
            result.add(partner);
            // A limit of 0 or less returns every match.
            if (limit > 0 && result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    @Override
    public String getImportedAt() {
        String value = Meta.get(database.writable(), "partners_imported_at");
        // Empty string when no import has been recorded.
        return value == null ? "" : value;
    }

    private static List<PartnerRecord> readAll(Cursor c) {
        List<PartnerRecord> result = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                result.add(read(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Columns are looked up by name, so read needs a cursor that selects all of them; vat_liable
     * is true only when stored as 1.
     */
    private static PartnerRecord read(Cursor c) {
        PartnerRecord partner = new PartnerRecord();
        partner.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        partner.setOrd(c.getInt(c.getColumnIndexOrThrow("ord")));
        partner.setCode(c.getString(c.getColumnIndexOrThrow("code")));
        partner.setName(c.getString(c.getColumnIndexOrThrow("name")));
        partner.setStreet(c.getString(c.getColumnIndexOrThrow("street")));
        partner.setPostCode(c.getString(c.getColumnIndexOrThrow("post_code")));
        partner.setCity(c.getString(c.getColumnIndexOrThrow("city")));
        partner.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
        partner.setFax(c.getString(c.getColumnIndexOrThrow("fax")));
        partner.setContact(c.getString(c.getColumnIndexOrThrow("contact")));
        partner.setEmail(c.getString(c.getColumnIndexOrThrow("email")));
        partner.setVatId(c.getString(c.getColumnIndexOrThrow("vat_id")));
        partner.setTaxNumber(c.getString(c.getColumnIndexOrThrow("tax_number")));
        partner.setVatLiable(c.getInt(c.getColumnIndexOrThrow("vat_liable")) == 1);
        partner.setRegistrationNumber(c.getString(c.getColumnIndexOrThrow("registration_number")));
        partner.setEslogExchange(c.getString(c.getColumnIndexOrThrow("eslog_exchange")));
        partner.setEslogBarcodes(c.getString(c.getColumnIndexOrThrow("eslog_barcodes")));
        partner.setOrigin(c.getString(c.getColumnIndexOrThrow("origin")));
        partner.setOverriddenFields(c.getString(c.getColumnIndexOrThrow("overridden_fields")));
        return partner;
    }
}
