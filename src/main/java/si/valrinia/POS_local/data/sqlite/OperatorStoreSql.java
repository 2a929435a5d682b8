/*
 * Keeps the operators table and its operator_restrictions table in SQLite through one shared
 * Database handle, from which every method takes a writable connection. Reads go through read,
 * which turns each row into an OperatorRecord sorted by origin and then ord. Single-operator
 * writes accept only local records. replaceAll rewrites the imported set in one transaction: it
 * matches existing Valrinia rows by username, reuses local rows picked by OperatorMerge, inserts
 * the rest and retires Valrinia rows missing from the import. Withheld permissions are one row per
 * operator id and permission; they are replaced as a whole and removed with a deleted operator.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operators in the local database. Those from Valrinia are replaced by {@link #replaceAll} on each
 * import; local ones are written through {@link #insert} and {@link #update}.
 */
class OperatorStoreSql implements OperatorStore {

    /**
     * One row per operator_id and permission, keyed by the operator's id; this class deletes these
     * rows itself after deleting an operator row.
     */
    private static final String RESTRICTIONS = "operator_restrictions";
    private static final String TABLE = "operators";

    /**
     * Shared handle from Database.get; every query here takes a writable connection, reads
     * included.
     */
    private final Database database;

    OperatorStoreSql(Context context) {
        this.database = Database.get(context);
    }

    @Override
    public int count() {
        SQLiteDatabase db = database.writable();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            // An empty cursor gives 0, though COUNT(*) returns one row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<OperatorRecord> getAll() {
        return read(null, null);
    }

    @Override
    public List<OperatorRecord> getActive() {
        // Active means deactivated = 0; rows keep read's order, origin then ord.
        return read("deactivated = 0", null);
    }

    @Override
    public void setDeactivated(String username, boolean deactivated) {
        ContentValues values = new ContentValues();
        values.put("deactivated", deactivated ? 1 : 0);
        // Matches the exact username; an unknown username changes no row and raises nothing.
        database.writable().update(TABLE, values, "username = ?", new String[]{username});
    }

    @Override
    public void setName(String username, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.writable().update(TABLE, values, "username = ?", new String[]{username});
    }

    @Override
    public void setPassword(String username, String password) {
        ContentValues values = new ContentValues();
        // A null or empty password clears both columns, leaving the operator without a password;
        // otherwise only the hash is stored, and the clear column is emptied in both branches.
        if (password == null || password.isEmpty()) {
            values.putNull("password_hash");
            values.putNull("password_clear");
        } else {
            values.put("password_hash", PasswordHash.of(password));
            values.putNull("password_clear");
        }
        database.writable().update(TABLE, values, "username = ?", new String[]{username});
    }

    @Override
    public Long idOf(String username, String origin) {
        // Returns the lowest-ord id for the trimmed username in that origin, or null for a blank
        // username or no match.
        return firstId("username = ? AND origin = ?", username, origin);
    }

    @Override
    public boolean verifyLocalPassword(String username, String password) {
        OperatorRecord operator = findActive(username);
        // Only an active operator can pass; the lookup ignores case and surrounding spaces, and
        // PasswordHash.matches compares the hash.
        return operator != null && PasswordHash.matches(password, operator.getPasswordHash());
    }

    @Override
    public OperatorRecord findActive(String username) {
        // A blank username returns null before any query runs.
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        //NOCASE: the username is matched case-insensitively
        List<OperatorRecord> found = read("deactivated = 0 AND username = ? COLLATE NOCASE",
                new String[]{username.trim()});
        // If several active rows differ only in case, the first by origin and then ord is
        // returned.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public long insert(OperatorRecord operator) {
        // Throws IllegalArgumentException for a Valrinia record before anything is written.
        requireLocal(operator);
        ContentValues values = new ContentValues();
        // Places the new operator after every row, imported ones included; with ords 0 to 4
        // present it gets 5.
        values.put("ord", nextLocalOrd());
        values.put("username", operator.getUsername());
        values.put("name", operator.getNameOrNull());
        values.put("deactivated", operator.isDeactivated() ? 1 : 0);
        values.put("password_hash", operator.getPasswordHash());
        // Insert never writes a clear password; the record's hash, possibly null, is the only
        // password kept.
        values.putNull("password_clear");
        values.put("tax_number", operator.getTaxNumber());
        values.put("is_admin", operator.isAdmin() ? 1 : 0);
        values.put("origin", "local");
        // Returns the new row id, or -1 if SQLite rejects the row.
        return database.writable().insert(TABLE, null, values);
    }

    @Override
    public void update(OperatorRecord operator) {
        // Rows are matched by id, so the record must carry the id of a stored row; origin is not
        // written here.
        requireLocal(operator);
        ContentValues values = new ContentValues();
        values.put("username", operator.getUsername());
        values.put("name", operator.getNameOrNull());
        values.put("deactivated", operator.isDeactivated() ? 1 : 0);
        values.put("tax_number", operator.getTaxNumber());
        values.put("is_admin", operator.isAdmin() ? 1 : 0);
        //without a hash the stored password stays as it is; a present value replaces it
        if (operator.getPasswordHash() != null) {
            values.put("password_hash", operator.getPasswordHash());
            values.putNull("password_clear");
        }
        database.writable().update(TABLE, values, "id = ?",
                new String[]{String.valueOf(operator.getId())});
    }

    @Override
    public Set<String> getWithheldPermissions(long operatorId) {
        // Keeps the cursor's order; an operator with no restriction rows yields an empty set.
        Set<String> permissions = new LinkedHashSet<>();
        SQLiteDatabase db = database.writable();
        Cursor cursor = db.query(RESTRICTIONS, new String[]{"permission"},
                "operator_id = ?", new String[]{String.valueOf(operatorId)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                permissions.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return permissions;
    }

    @Override
    public void setWithheldPermissions(long operatorId, Set<String> permissions) {
        SQLiteDatabase db = database.writable();
        // The delete and the inserts share one transaction, so if anything throws before
        // setTransactionSuccessful the old set stays.
        db.beginTransaction();
        try {
            deleteRestrictions(db, operatorId);
            // A null set clears all restrictions, just as an empty set does.
            if (permissions != null) {
                for (String permission : permissions) {
                    ContentValues values = new ContentValues();
                    values.put("operator_id", operatorId);
                    values.put("permission", permission);
                    db.insert(RESTRICTIONS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void deleteRestrictions(SQLiteDatabase db, long operatorId) {
        db.delete(RESTRICTIONS, "operator_id = ?",
                new String[]{String.valueOf(operatorId)});
    }

    @Override
    public void delete(long id) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // The origin condition limits deletion to local rows; for a Valrinia id nothing is
            // removed and its restrictions stay.
            int deleted = db.delete(TABLE, "id = ? AND origin = ?",
                    new String[]{String.valueOf(id), "local"});
            // Restrictions are removed only when a row was actually deleted, inside the same
            // transaction.
            if (deleted > 0) {
                deleteRestrictions(db, id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean hasIssuedDocuments(long operatorId) {
        SQLiteDatabase db = database.writable();
        // Any order that refers to the operator counts, and reaching a first row is enough.
        Cursor cursor = db.rawQuery("SELECT 1 FROM orders"
                + " WHERE operator_id = ? LIMIT 1", new String[]{String.valueOf(operatorId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean usernameTaken(String username, long excludingId) {
        // A blank name is reported as not taken.
        if (username == null || username.trim().isEmpty()) {
            return false;
        }
        SQLiteDatabase db = database.writable();
        //NOCASE: a username differing only in case counts as taken
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE
                        + " WHERE username = ? COLLATE NOCASE AND id <> ? LIMIT 1",
                new String[]{username.trim(), String.valueOf(excludingId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Guard shared by insert and update.
     */
    private static void requireLocal(OperatorRecord operator) {
        if (!operator.isLocal()) {
            throw new IllegalArgumentException("Only a local operator can be written;"
                    + " Valrinia's are replaced by the import");
        }
    }

    private int nextLocalOrd() {
        //a new local operator goes after all existing ones
        SQLiteDatabase db = database.writable();
        // COALESCE turns an empty table's NULL maximum into -1, so the first operator gets ord 0.
        Cursor cursor = db.rawQuery("SELECT COALESCE(MAX(ord), -1) + 1 FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void replaceAll(List<OperatorRecord> operators) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Username to id of every current Valrinia row; entries are removed as they are
            // matched, and whatever is left at the end is retired.
            Map<String, Long> valriniaIdByUsername = valriniaRows(db);
            //rows an imported operator without a Valrinia row of his own takes over
            Map<String, Long> adoptedIdByUsername = OperatorMerge.adoptions(operators,
                    valriniaIdByUsername.keySet(), localRowsByPreference(db));
            for (OperatorRecord operator : operators) {
                ContentValues values = new ContentValues();
                // Only ord, username, tax number, admin flag and origin come from the import; a
                // matched row keeps its stored password, deactivation and restrictions.
                values.put("ord", operator.getOrd());
                values.put("username", operator.getUsername());
                values.put("tax_number", operator.getTaxNumber());
                values.put("is_admin", operator.isAdmin() ? 1 : 0);
                // Writing origin valrinia onto an adopted local row turns it into an imported one.
                values.put("origin", "valrinia");
                //the existing Valrinia row first, an adopted row second
                Long targetId = valriniaIdByUsername.remove(operator.getUsername());
                if (targetId == null) {
                    targetId = adoptedIdByUsername.get(operator.getUsername());
                }
                if (targetId != null) {
                    db.update(TABLE, values, "id = ?", new String[]{String.valueOf(targetId)});
                } else {
                    //the name is set only on a new row, so an existing one keeps its name
                    values.put("name", operator.getNameOrNull());
                    db.insert(TABLE, null, values);
                }
            }
            //Valrinia rows no longer in the import
            retire(db, valriniaIdByUsername.values());
            // Inserts, updates and retirements commit together; an exception leaves the table as
            // it was before the import.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each candidate id is either deleted or deactivated; the NOT IN subquery keeps any operator
     * an order refers to.
     */
    private static void retire(SQLiteDatabase db, Iterable<Long> candidates) {
        for (Long id : candidates) {
            String[] idArgs = {String.valueOf(id)};
            //an operator without orders is deleted with his restrictions; one with orders is
            //only deactivated
            int deleted = db.delete(TABLE, "id = ? AND id NOT IN (SELECT operator_id FROM orders"
                    + " WHERE operator_id IS NOT NULL)", idArgs);
            // Restrictions go only with a deleted row; a deactivated row keeps them.
            if (deleted > 0) {
                deleteRestrictions(db, id);
            }
            // Zero deletions here mean orders refer to the operator, so the row stays but is
            // marked deactivated.
            if (deleted == 0) {
                ContentValues values = new ContentValues();
                values.put("deactivated", 1);
                db.update(TABLE, values, "id = ?", idArgs);
            }
        }
    }

    /**
     * Local rows ordered active first and then by ord; only id, ord and username are read into
     * each record.
     */
    private static List<OperatorRecord> localRowsByPreference(SQLiteDatabase db) {
        List<OperatorRecord> rows = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{"id", "ord", "username"},
                "origin = ?", new String[]{"local"},
                null, null, "deactivated ASC, ord ASC");
        try {
            while (cursor.moveToNext()) {
                rows.add(OperatorRecord.stored(cursor.getLong(0), cursor.getInt(1),
                        cursor.getString(2), null, null, false, "local"));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * Username to id for Valrinia rows; if a username repeats, the row read last wins.
     */
    private static Map<String, Long> valriniaRows(SQLiteDatabase db) {
        Map<String, Long> idByUsername = new HashMap<>();
        Cursor cursor = db.query(TABLE, new String[]{"username", "id"},
                "origin = ?", new String[]{"valrinia"},
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                idByUsername.put(cursor.getString(0), cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
        return idByUsername;
    }

    private List<OperatorRecord> read(String selection, String[] selectionArgs) {
        List<OperatorRecord> operators = new ArrayList<>();
        SQLiteDatabase db = database.writable();
        // Sorting on origin text puts local rows before valrinia ones, then orders each group by
        // ord.
        Cursor cursor = db.query(TABLE, null, selection, selectionArgs, null, null,
                "origin ASC, ord ASC");
        try {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so a missing column throws
                // IllegalArgumentException.
                OperatorRecord operator = OperatorRecord.stored(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ord")),
                        cursor.getString(cursor.getColumnIndexOrThrow("username")),
                        cursor.getString(cursor.getColumnIndexOrThrow("password_hash")),
                        cursor.getString(cursor.getColumnIndexOrThrow("tax_number")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("is_admin")) == 1,
                        cursor.getString(cursor.getColumnIndexOrThrow("origin")));
                operator.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                // The clear password column is passed on as read; this class only ever writes NULL
                // to it.
                operator.setStoredPassword(cursor.getString(cursor.getColumnIndexOrThrow("password_clear")));
                operator.setDeactivated(
                        cursor.getInt(cursor.getColumnIndexOrThrow("deactivated")) == 1);
                operators.add(operator);
            }
        } finally {
            cursor.close();
        }
        return operators;
    }

    private Long firstId(String selection, String username, String origin) {
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        SQLiteDatabase db = database.writable();
        // ord ASC with limit 1 picks the lowest-ord match for the trimmed username.
        Cursor cursor = db.query(TABLE, new String[]{"id"}, selection,
                new String[]{username.trim(), origin}, null, null, "ord ASC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

}
