/*
 * Keeps header and footer label-text pairs in the document_texts table through the shared Database
 * connection. get reads the rows of one kind into an insertion-ordered map, ordered by sort_order
 * and then field, so callers see labels in their saved order. save deletes every row of that kind
 * and reinserts the map's entries with rising sort_order, all in one transaction.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SQLite-backed DocumentTextStore. A save replaces all rows of a kind within one transaction,
 * so the stored set always reflects one complete save.
 */
class DocumentTextStoreSql implements DocumentTextStore {

    private static final String TABLE = "document_texts";

    private final Database database;

    DocumentTextStoreSql(Context context) {
        this.database = Database.get(context);
    }

    private SQLiteDatabase db() {
        return database.writable();
    }

    @Override
    public Map<String, String> get(String kind) {
        Map<String, String> labels = new LinkedHashMap<>();
        Cursor cursor = db().query(TABLE, new String[] {"field", "value"},
                "kind = ?", new String[] {kind}, null, null, "sort_order ASC, field ASC");
        try {
            while (cursor.moveToNext()) {
                // A null stored value comes back as an empty string, the same value save writes
                // for null texts.
                labels.put(cursor.getString(0), cursor.getString(1) == null ? "" : cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return labels;
    }

    @Override
    public void save(String kind, Map<String, String> labelsAndTexts) {
        SQLiteDatabase connection = db();
        connection.beginTransaction();
        try {
            connection.delete(TABLE, "kind = ?", new String[] {kind});
            // Only inserted entries advance the position, so a skipped null key leaves no gap:
            // entries A, null, B get 0 and 1.
            int position = 0;
            // A null map leaves the kind empty once the delete commits.
            if (labelsAndTexts != null) {
                for (Map.Entry<String, String> entry : labelsAndTexts.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("kind", kind);
                    values.put("field", entry.getKey());
                    values.put("value", entry.getValue() == null ? "" : entry.getValue());
                    values.put("sort_order", position++);
                    connection.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Without this mark, endTransaction rolls back the delete and the inserts, so a
            // failure leaves the earlier rows in place.
            connection.setTransactionSuccessful();
        } finally {
            connection.endTransaction();
        }
    }
}
