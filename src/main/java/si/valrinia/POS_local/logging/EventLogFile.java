/*
 * Keeps event lines so that none is lost while remote storage is unreachable. write first appends
 * the line to a local pending file named for this device and month, then flushAll tries to upload
 * every pending file in the app's files directory. flush downloads the remote file of the same
 * name, repairs it with salvage when needed, appends the pending text and overwrites the remote
 * copy. Only then is the pending file deleted, so a failure at any step leaves it for the next
 * write to retry. confirmFolder chooses the remote folder once and stores the choice in a
 * preference that remotePath reads.
 */
package si.valrinia.POS_local.logging;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;
import si.valrinia.POS_local.data.KeyDoesntExistException;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Appends each line to a local pending file first, then merges every pending file into the
 * monthly log file in remote storage; a pending file is deleted only after a successful upload.
 */
final class EventLogFile
{
	private static final String	FOLDER			= "Log/";
	private static final String	FOLDER_PREF		= "event_log_folder";
	private static final String	PENDING			= "pending_";
	/**
	 * First text of every remote log; a remote file that starts with it is kept unchanged.
	 */
	private static final String	MARKER			= "# Dnevnik dogodkov";
	
	/**
	 * Accessor built here when no shared one exists, reused by later flushes.
	 */
	private static IDataAccessor	own;
	
	private EventLogFile()
	{
	}
	
	static void write(String line)
	{
		try
		{
			Context	context	= GGlobals.APPLICATION_CONTEXT;
			// Without an application context the line is dropped; it is not even kept as pending.
			if (context == null)
			{
				return;
			}
			
			// The line is appended before flushing, so it survives on the device even if the
			// upload below fails.
			append(pending(context, fileName()), line);
			flushAll(context);
		}
		catch (Exception ex)
		{
		}
	}
	
	private static void flushAll(Context context)
	{
		File[]	files	= context.getFilesDir().listFiles();
		if (files == null)
		{
			return;
		}
		
		for (File file : files)
		{
			String	name	= file.getName();
			if (name.startsWith(PENDING))
			{
				// The remote name is the pending name minus the prefix, so pending files from
				// earlier months still go to that month's log.
				flush(name.substring(PENDING.length()), file);
			}
		}
	}
	
	private static void flush(String remoteName, File pending)
	{
		String	addition	= read(pending);
		// Nothing to send: a missing or unreadable pending file reads as empty and is deleted.
		if (addition.isEmpty())
		{
			pending.delete();
			return;
		}
		
		IDataAccessor	accessor	= accessor();
		if (accessor == null)
		{
			// With no accessor the pending file stays for a later attempt.
			return;
		}
		
		String	remote	= "";
		try
		{
			try
			{
				// A missing remote file leaves remote empty, and a new log is started. Any other
				// download failure returns and keeps the pending file, so an existing remote log
				// is never replaced by the new lines alone.
				remote	= accessor.DownloadFile(remotePath(remoteName));
			}
			catch (KeyDoesntExistException ex)
			{
			}
		}
		catch (Exception ex)
		{
			return;
		}
		
		StringBuilder	log	= new StringBuilder();
		String			old	= salvage(remote);
		if (old.isEmpty())
		{
			log.append(header());
		}
		else
		{
			log.append(old);
		}
		
		// log is never empty here, because either the old text or the header was appended, so
		// charAt stays in range.
		if (log.charAt(log.length() - 1) != '\n')
		{
			log.append('\n');
		}
		log.append(addition);
		
		String	content	= log.toString();
		try
		{
			// If the upload throws, the pending file stays and the same lines are sent again on a
			// later flush.
			accessor.UploadWithOverwrite(remotePath(remoteName), content);
		}
		catch (Exception ex)
		{
			return;
		}
		confirmFolder(accessor, remoteName, content);
		pending.delete();
	}
	
	private static String fileName()
	{
		String	month	= new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
		return LogDevice.id() + "_dnevnik_" + month + ".txt";
	}
	
	private static String remotePath(String fileName)
	{
		// "0" means the root was chosen; an empty value or "1" uses the Log/ folder.
		if ("0".equals(GPersistentString.Get(FOLDER_PREF, FOLDER_PREF)))
		{
			return fileName;
		}
		
		return FOLDER + fileName;
	}
	
	private static File pending(Context context, String fileName)
	{
		return new File(context.getFilesDir(), PENDING + fileName);
	}
	
	/**
	 * A remote file without the header is rebuilt from a fresh header and only those of its
	 * lines that start like an event line.
	 */
	private static String salvage(String remote)
	{
		if (remote == null || remote.trim().isEmpty())
		{
			return "";
		}
		
		if (remote.startsWith(MARKER))
		{
			return remote;
		}
		
		StringBuilder	kept	= new StringBuilder(header());
		for (String line : remote.split("\n"))
		{
			if (isEventLine(line))
			{
				// Kept lines are trimmed and ended with "\n"; all other lines are dropped.
				kept.append(line.trim()).append('\n');
			}
		}
		
		return kept.toString();
	}
	
	private static boolean isEventLine(String line)
	{
		// Checks only the date shape that start writes: four digits, then "-" at indexes 4 and 7
		// and a space at index 10. The month and day positions are not checked for digits.
		if (line.length() < 11)
		{
			return false;
		}
		
		for (int i = 0; i < 4; i++)
		{
			if (!Character.isDigit(line.charAt(i)))
			{
				return false;
			}
		}
		
		return line.charAt(4) == '-' && line.charAt(7) == '-' && line.charAt(10) == ' ';
	}
	
	private static String header()
	{
		return MARKER + " - naprava " + LogDevice.id() + ", davcna " + taxNumber() + ", verzija " + BuildConfig.VERSION_NAME + " - cas je lokalni cas naprave\n";
	}
	
	private static String taxNumber()
	{
		// The tax number is the part of the API key before the first underscore; a key with no
		// underscore, or one that starts with one, gives an empty string.
		String	key		= GPersistentApiKey.Get();
		int		index	= key.indexOf('_');
		if (index > 0)
		{
			return key.substring(0, index);
		}
		
		return "";
	}
	
	/**
	 * After the first upload, checks once whether the file can be read back from the log folder.
	 * If not, the root is remembered as the target and the file is written there.
	 */
	private static void confirmFolder(IDataAccessor accessor, String fileName, String content)
	{
		// Runs only while no choice is stored; once "0" or "1" is set, it returns at once.
		String	known	= GPersistentString.Get(FOLDER_PREF, FOLDER_PREF);
		if (!known.isEmpty())
		{
			return;
		}
		
		try
		{
			accessor.DownloadFile(FOLDER + fileName);
			GPersistentString.Set(FOLDER_PREF, FOLDER_PREF, "1");
		}
		catch (Exception ex)
		{
			// Falling back to the root also writes the same content there, since remotePath now
			// returns the bare name.
			GPersistentString.Set(FOLDER_PREF, FOLDER_PREF, "0");
			
			try
			{
				accessor.UploadWithOverwrite(fileName, content);
			}
			catch (Exception ignored)
			{
			}
		}
	}
	
	private static IDataAccessor accessor()
	{
		// A shared accessor is always preferred over the one built here.
		IDataAccessor	live	= DataAccessorSingleton.getInstance();
		if (live != null)
		{
			return live;
		}
		
		if (own != null)
		{
			return own;
		}
		
		String	apiKey	= GPersistentApiKey.Get();
		if (apiKey.isEmpty())
		{
			return null;
		}
		
		try
		{
			final IDataAccessor[]	built	= new IDataAccessor[1];
			new BiroboxDataAccessor(apiKey, new IDataAccessorCaller()
			{
				@Override
				public void onDataAccessorInstantiationCompleted(IDataAccessor result)
				{
					built[0] = result;
				}
			});
			
			// own takes whatever the callback stored before the constructor returned; if nothing
			// was stored, own stays null and the next flush tries again.
			own	= built[0];
		}
		catch (Exception ex)
		{
			own	= null;
		}
		
		return own;
	}
	
	private static String read(File file)
	{
		if (!file.exists())
		{
			return "";
		}
		
		FileInputStream	in	= null;
		try
		{
			in = new FileInputStream(file);
			return IOUtils.toString(in, "UTF-8");
		}
		catch (Exception ex)
		{
			return "";
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}
	}
	
	private static void append(File file, String line)
	{
		OutputStream	out	= null;
		try
		{
			// Opened in append mode; each line is written in UTF-8 with a trailing "\n", and a
			// failure drops the line without a trace.
			out = new FileOutputStream(file, true);
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			IOUtils.closeQuietly(out);
		}
	}
}
