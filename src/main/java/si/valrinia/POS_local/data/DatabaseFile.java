package si.valrinia.POS_local.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.Meta;
import si.valrinia.POS_local.data.sqlite.Schema;
import si.valrinia.POS_local.pricing.PriceLists;

/**
 * The physical pos.db of the device, and the checks a database file must pass
 * before it is used.
 */
public final class DatabaseFile
{
	private DatabaseFile() {}

	public static File of(Context context)
	{
		return context.getDatabasePath("pos.db");
	}

	/**
	 * Closes the handle, drops cached data and deletes the -wal, -shm and
	 * -journal files before anything is copied into pos.db, so SQLite does not
	 * replay a WAL that does not belong to the copied file.
	 */
	public static void releaseForOverwrite(Context context)
	{
		// Closed first so no open handle writes to -wal or -shm after they are deleted.
		Database.get(context).close();

		// In-memory caches belong to the file being replaced.
		TouchscreenSifrantStore.invalidate();
		PriceLists.invalidate();

		java.lang.String path = of(context).getAbsolutePath();
		delete(new File(path + "-wal"));
		delete(new File(path + "-shm"));
		delete(new File(path + "-journal"));
	}

	private static void delete(File file)
	{
		if(file.exists()) file.delete();
	}

	/**
	 * Runs PRAGMA integrity_check on the file. Throws if it is not a database or
	 * if it is damaged.
	 */
	public static void verifyIntegrity(File file) throws Exception
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		try
		{
			Cursor cursor = db.rawQuery("PRAGMA integrity_check;", null);
			try
			{
				if(cursor.moveToFirst())
				{
					java.lang.String result = cursor.getString(0);
					// A sound file yields the single row "ok". Otherwise only the first reported
					// problem ends up in the message.
					if(!"ok".equalsIgnoreCase(result))
						throw new Exception("Integrity check failed: " + result);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Refuses a database without a schema_version in meta, or with a schema
	 * version that is not a number or is newer than Schema.VERSION.
	 */
	public static void verifySchema(File file) throws Exception
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		try
		{
			java.lang.String raw = Meta.get(db, "schema_version");
			// A missing schema_version, meaning meta has no such key, is refused outright.
			if(raw == null)
				throw new Exception("Ta varnostna kopija je iz starejše različice programa in je ni mogoče obnoviti.");

			Integer version = parseVersion(raw);
			// Schema.VERSION is the highest accepted version; surrounding whitespace is ignored.
			if(version == null || version > Schema.VERSION)
				throw new Exception("Varnostna kopija je shema " + raw + ", program pričakuje shemo " + Schema.VERSION + " ali starejšo.");
		}
		finally
		{
			db.close();
		}
	}

	private static Integer parseVersion(java.lang.String raw)
	{
		try
		{
			return Integer.valueOf(raw.trim());
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
