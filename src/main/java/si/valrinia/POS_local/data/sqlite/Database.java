package si.valrinia.POS_local.data.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The single on-device SQLite database, {@code pos.db}.
 */
public class Database extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "pos.db";

    private static Database instance;

    private Database(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, Schema.VERSION);
    }

    /** @return the process-wide database, created on first use. */
    public static synchronized Database get(Context context) {
        if (instance == null) {
            instance = new Database(context);
        }
        return instance;
    }

    /**
     * Close and forget the process-wide connection. The next {@link #get} opens the database
     * again.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    public SQLiteDatabase writable() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Schema.create(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Schema.upgrade(db, oldVersion);
    }

    /** The business years present on orders, newest first. */
    public List<Integer> businessYears() {
        List<Integer> years = new ArrayList<>();
        Cursor cursor = writable().rawQuery(
                "SELECT DISTINCT business_year FROM orders ORDER BY business_year DESC", null);
        try {
            while (cursor.moveToNext()) {
                years.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return years;
    }

    /** The business years below the given current one, newest first. */
    public List<Integer> archivedYears(int currentYear) {
        List<Integer> years = new ArrayList<>();
        for (int year : businessYears()) {
            if (year < currentYear) {
                years.add(year);
            }
        }
        return years;
    }
}
