package si.valrinia.POS_local.data;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The folder on the data server that holds the backups: {@code Backups/}, or the root when that
 * was recorded for the connection.
 */
public final
class BackupFolder
{
	public static final String NAME = "Backups/";

	static final String PREF = "backup_folder";

	private BackupFolder() {}

	/**
	 * What goes before an uploaded file name: {@link #NAME}, or nothing when the root was recorded.
	 */
	static String uploadPrefix()
	{
		return "0".equals( GPersistentString.Get(PREF, PREF) ) ? "" : NAME;
	}

	static boolean established()
	{
		return !GPersistentString.Get(PREF, PREF).isEmpty();
	}

	static void record(boolean pick)
	{
		GPersistentString.Set(PREF, PREF, pick ? "1" : "0");
	}

	/**
	 * {@code folder/file} with the file name cut off.
	 */
	static String of(String key)
	{
		int slash = key.lastIndexOf('/');
		return slash < 0 ? "" : key.substring(0, slash + 1);
	}

	/**
	 * {@code folder/file} with the folder cut off.
	 */
	static String bare(String key)
	{
		int slash = key.lastIndexOf('/');
		return slash < 0 ? key : key.substring(slash + 1);
	}

	/**
	 * The keys directly in a folder, each still carrying the folder.
	 *
	 * <p>Only what sits directly in the folder is taken; keys in deeper folders are left out.
	 *
	 * @throws KeyDoesntExistException or {@link JsonSyntaxException} only for the root folder;
	 *                                 for any other folder nothing was found then
	 */
	static List<String> list(IDataAccessor data, String folder) throws Exception
	{
		List<String> found;

		try
		{
			found = data.Search(folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder, "");
		}
		catch (KeyDoesntExistException e)
		{
			if (folder.isEmpty())
			{
				throw e;
			}
			return new ArrayList<>();
		}
		catch (JsonSyntaxException e)
		{
			if (folder.isEmpty())
			{
				throw e;
			}
			return new ArrayList<>();
		}

		List<String> result = new ArrayList<>();

		for (String key : found != null ? found : new ArrayList<String>())
		{
			if (key == null)
			{
				continue;
			}

			key = key.replace('\\', '/');

			while (key.startsWith("/"))
			{
				key = key.substring(1);
			}

			if (!folder.isEmpty() && key.startsWith(folder))
			{
				key = key.substring(folder.length());
			}

			if (key.isEmpty() || key.contains("/"))
			{
				continue;
			}

			result.add(folder + key);
		}

		return result;
	}
}
