package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;

/**
 * The database <em>stamp</em> - a key/value record in the {@code meta} table that identifies which
 * schema and application version wrote a {@code pos.db} and when its master data was last imported.
 */
public final class Meta {

    private Meta() {
    }

    private static final String TABLE = "meta";
    private static final String TAG = "Meta";

    /** The schema version of this database. */
    public static final String SCHEMA_VERSION = "schema_version";

    /** The application {@code versionCode}. */
    public static final String APP_VERSION_CODE = "app_version_code";

    /** The application {@code versionName}. */
    public static final String APP_VERSION_NAME = "app_version_name";

    /** The application {@code applicationId}. */
    public static final String APPLICATION_ID = "application_id";

    /** The electronic device id from the FURS data, empty when none is set. */
    public static final String DEVICE_ID = "device_id";

    /** When the database was last stamped. */
    public static final String STAMPED_AT = "stamped_at";

    /** When partners were last imported. */
    public static final String PARTNERS_IMPORTED_AT = "partners_imported_at";

    /** When articles were last imported. */
    public static final String ARTICLES_IMPORTED_AT = "articles_imported_at";

    /** Stamps the process-wide database; failures are only logged. */
    public static void stamp(Context context) {
        try {
            stamp(Database.get(context).writable());
        } catch (Exception e) {
            Log.d(TAG, "the database could not be stamped", e);
        }
    }

    /** Stamps a database connection in one transaction. */
    public static void stamp(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            put(db, SCHEMA_VERSION, String.valueOf(Schema.VERSION));
            put(db, APP_VERSION_CODE, String.valueOf(BuildConfig.VERSION_CODE));
            put(db, APP_VERSION_NAME, BuildConfig.VERSION_NAME);
            put(db, APPLICATION_ID, BuildConfig.APPLICATION_ID);
            put(db, DEVICE_ID, deviceId());
            put(db, STAMPED_AT, now());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored value, or {@code null} when there is none. */
    public static String get(SQLiteDatabase db, String key) {
        Cursor cursor = db.query(TABLE, new String[] {"value"}, "key = ?",
                new String[] {key}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Stores - or replaces - a value. */
    public static void put(SQLiteDatabase db, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        db.replace(TABLE, null, row);
    }

    /** Records that master data of this kind was imported just now. */
    public static void markImported(SQLiteDatabase db, String key) {
        put(db, key, now());
    }

    /** The current moment as {@code yyyy-MM-dd HH:mm:ss}. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The trimmed electronic device id from the FURS data, or empty when none can be read. */
    private static String deviceId() {
        try {
            String value = GPersistentFursData.Get("backup").getElectronicDeviceId();
            return value == null ? "" : value.trim();
        } catch (Exception e) {
            return "";
        }
    }
}
