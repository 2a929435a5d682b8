package si.valrinia.POS_local.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.DocumentName;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.Meta;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;

/**
 * Exports the database as a backup: a zip archive holding one file, {@code pos.db}, which is
 * either handed to another application or saved where the shopkeeper chose.
 *
 * <p>The work runs off the interface thread; the results are shown on it.
 */
public class BackupShare
{
	private static final String TAG                 = "BackupShare";
	private static final String BACKUP_DIR          = "backup_share";
	private static final String DATABASE_NAME       = "pos.db";
	private static final String DATABASE_ENTRY      = "pos.db";
	private static final String MIME_TYPE           = "application/zip";
	private static final String AUTHORITY_SUFFIX    = ".backupprovider";

	private static final String CREATE_FAILED = "Varnostne kopije ni bilo mogo\u010de ustvariti.";
	private static final String SAVE_FAILED   = "Varnostne kopije ni bilo mogo\u010de shraniti.";
	private static final String SHARE_FAILED    = "Varnostna kopija je shranjena, ni pa je bilo mogo\u010de poslati.";
	private static final String SAVED           = "Varnostna kopija je shranjena.";
	private static final String SAVED_AT        = "Datoteka:";

	/**
	 * Create the backup and hand it to another application.
	 */
	public static void shareBackup(
		final Activity activity )
	{

		ApplicationStatusDisplayer.progressOpen(
			activity,
			"Varnostna kopija",
			"Pripravljam ..."
		);

		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				File   archive = null;
				Exception failure = null;

				try
				{
					archive = BackupShare.createBackup( activity );
				}
				catch( final Exception e )
				{
					failure = e;

					Log.e( TAG, "Creating the backup failed", e );
				}

				final Exception error   = failure;
				final File      file    = archive;

				activity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						ApplicationStatusDisplayer.progressClose();

						if( error != null )
						{
							Utility.showErrorDialog(
								activity,
								CREATE_FAILED + "\n\n" + reason( error ),
								error
							);

							return;
						}

						try
						{
							activity.startActivity( createShareIntent( activity, file ) );
						}
						catch( final Exception e )
						{

							Log.e( TAG, "Opening the share sheet failed", e );

							Utility.showErrorDialog(
								activity,
								SHARE_FAILED + "\n\n" + SAVED_AT + "\n" + file.getAbsolutePath()
									+ "\n\n" + reason( e ),
								e
							);
						}
					}
				} );
			}
		} ).start();
	}

	/**
	 * Write the backup to the location the shopkeeper chose.
	 */
	public static void saveBackup(
		final Activity activity,
		final Uri      destination )
	{
		ApplicationStatusDisplayer.progressOpen(
			activity,
			"Varnostna kopija",
			"Shranjujem ..."
		);

		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				Exception failure = null;
				long      bytes   = 0;

				try
				{
					File archive = BackupShare.createBackup( activity );

					bytes = copyTo( activity, archive, destination );

					EventLog.backup( "lokalno", DocumentName.of( activity, destination ), true, null );
				}
				catch( final Exception e )
				{
					failure = e;

					EventLog.backup(
						"lokalno",
						DocumentName.of( activity, destination ),
						false,
						e.getMessage()
					);

					Log.e( TAG, "Saving the backup failed", e );
				}

				final Exception error  = failure;
				final long      copied = bytes;

				activity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						ApplicationStatusDisplayer.progressClose();

						if( error != null )
						{
							Utility.showErrorDialog(
								activity,
								SAVE_FAILED + "\n\n" + reason( error ),
								error
							);

							return;
						}

						Utility.showWarningDialog(
							activity,
							SAVED + "\n\n"
							+ DocumentName.of( activity, destination ) + "  ("
							+ kilobytes( copied ) + " kB)"
						);
					}
				} );
			}
		} ).start();
	}

	/**
	 * A size in kilobytes, rounded up.
	 */
	public static long kilobytes(
		final long bytes )
	{
		return ( bytes + 1023 ) / 1024;
	}

	/**
	 * Copy the archive to the destination, replacing whatever it held, and check that all of it
	 * arrived.
	 *
	 * @return the size of the archive in bytes
	 */
	private static long copyTo(
		final Context context,
		final File    archive,
				 final Uri     destination ) throws IOException
	{
		OutputStream out = openDestination( context, destination );

		try
		{
			try( FileInputStream in = new FileInputStream( archive ) )
			{
				copy( in, out );
			}

			out.flush();
		}
		finally
		{
			out.close();
		}

		long database = archive.length();

		verifyStored( context, destination, database );

		return database;
	}

	/**
	 * A stream onto the destination that replaces instead of appending, when the destination
	 * allows it; otherwise a plain stream for writing.
	 */
	private static OutputStream openDestination(
		final Context context,
		final Uri     destination ) throws IOException
	{
		OutputStream out = null;

		try
		{
			out = context.getContentResolver().openOutputStream( destination, "wt" );
		}
		catch( final Exception e )
		{
			/* Some providers refuse the truncating mode; the plain mode is tried next. */
			Log.d( TAG, "The destination does not support truncating writes", e );

		}

		if( out == null )
		{
			out = context.getContentResolver().openOutputStream( destination );
		}

		if( out == null )
		{
			throw new IOException( "The chosen location did not accept a file: " + destination );
		}

		return out;
	}

	/**
	 * Read the document back and refuse it when its size is not the expected one.
	 *
	 * <p>A destination that cannot be read back is not checked at all.
	 */
	private static void verifyStored(
		final Context context,
		final Uri     destination,
				 final long    expected ) throws IOException
	{
		InputStream in = null;

		try
		{
			in = context.getContentResolver().openInputStream( destination );
		}
		catch( final Exception e )
		{
			Log.d( TAG, "The destination would not open for reading", e );
		}

		if( in == null )
		{
			Log.d( TAG, "The destination did not serve the document back; size not checked" );

			return;
		}

		long read = 0;

		try
		{
			byte[] block = new byte[ 8192 ];

			for( int taken; ( taken = in.read( block ) ) != -1; )
			{
				read += taken;
			}
		}
		catch( final IOException e )
		{
			Log.d( TAG, "The destination would not read back; size not checked", e );

			return;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch( final IOException ignored )
			{
				/* Nothing more to do with a stream that was only read. */
			}
		}

		if( read != expected )
		{
			throw new IOException(
				"Only " + read + " of " + expected + " bytes arrived"
			);
		}
	}

	/**
	 * Create the archive and return its file.
	 */
	public static File createBackup(
		final Context context ) throws IOException
	{

		Meta.stamp( context );

		/* The checkpoint makes the main file the whole database, so {@code -wal} and {@code -shm}
		 * are left out of the backup. */
		BackupShare.checkpoint( context );

		File directory = BackupShare.backupDirectory( context );

		BackupShare.deletePrevious( directory );

		File archive = new File( directory, BackupShare.suggestedFileName() );

		try( ZipOutputStream stream = new ZipOutputStream( new FileOutputStream( archive ) ) )
		{
			BackupShare.addToZip( stream, context.getDatabasePath( DATABASE_NAME ), DATABASE_ENTRY );
		}

		BackupShare.verify( archive );

		Log.d(
			TAG,
			"Backup ready: " + archive.getAbsolutePath()
				+ " (" + archive.length() + " bytes)"
		);

		return archive;
	}

	/**
	 * Open the written zip and make sure it is not empty.
	 */
	private static void verify(
		final File archive ) throws IOException
	{
		int entries = 0;

		try( ZipFile zip = new ZipFile( archive ) )
		{
			Enumeration<? extends ZipEntry> all = zip.entries();

			while( all.hasMoreElements() )
			{
				all.nextElement();

				++entries;
			}
		}

		if( entries == 0 || archive.length() == 0 )
		{
			throw new IOException( "The backup came out empty: " + archive );
		}

		Log.d( TAG, "Backup holds " + entries + " entries" );
	}

	/**
	 * Build the intent that shares the archive.
	 */
	public static Intent createShareIntent(
		final Context context,
		final File    archive )
	{
		Uri uri = FileProvider.getUriForFile(
			context,
			context.getPackageName() + AUTHORITY_SUFFIX,
			archive
		);

		Intent intent = new Intent( Intent.ACTION_SEND );

		intent.setType( MIME_TYPE );
		intent.putExtra( Intent.EXTRA_STREAM, uri );

		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

		return Intent.createChooser(
			intent,
			"Varnostna kopija (" + kilobytes( archive.length() ) + " kB)"
		);
	}

	private static void checkpoint(
		final Context context )
	{
		try
		{
			android.database.sqlite.SQLiteDatabase database
				= Database.get( context )
					.writable();

			android.database.Cursor done = database.rawQuery( "PRAGMA wal_checkpoint(FULL)", null );

			/* The pragma runs only when its row is read. */
			done.moveToFirst();
			done.close();
		}
		catch( final Exception e )
		{
			/* The backup is taken without the checkpoint. */
			Log.d( TAG, "Checkpoint before the backup failed", e );
		}
	}

	private static void addToZip(
		final ZipOutputStream stream,
		final File            file,
		final String          entry ) throws IOException
	{
		if( file == null || !file.exists() )
		{
			return;
		}

		stream.putNextEntry( new ZipEntry( entry ) );

		try( FileInputStream in = new FileInputStream( file ) )
		{
			BackupShare.copy( in, stream );
		}

		stream.closeEntry();
	}

	private static void copy(
		final InputStream  in,
		final OutputStream out ) throws IOException
	{
		byte[] buffer = new byte[ 8192 ];
		int    length;

		while( ( length = in.read( buffer ) ) != -1 )
		{
			out.write( buffer, 0, length );
		}
	}

	private static File backupDirectory(
		final Context context ) throws IOException
	{
		File directory = new File( context.getCacheDir(), BACKUP_DIR );

		if( !directory.exists() && !directory.mkdirs() )
		{
			throw new IOException( "Could not create the backup directory: " + directory );
		}

		return directory;
	}

	/**
	 * Keep only the newest backup on the device.
	 */
	private static void deletePrevious(
		final File directory )
	{
		File[] files = directory.listFiles();

		if( files == null )
		{
			return;
		}

		for( File file : files )
		{
			if( file.isFile() && !file.delete() )
			{
				Log.d( TAG, "Could not delete the previous backup: " + file );
			}
		}
	}

	public static String suggestedFileName()
	{
		String date = new SimpleDateFormat( "yyyy-MM-dd_HHmmss", Locale.US ).format( new Date() );

		return "POS_local_backup_" + devicePrefix() + date + ".zip";
	}

	/**
	 * The code of the electronic device followed by an underscore, when it is known; otherwise
	 * nothing.
	 */
	private static String devicePrefix()
	{
		try
		{
			String    code     = GPersistentFursData.Get( "backup" ).getElectronicDeviceId();

			if( code != null && !code.trim().isEmpty() )
			{
				return code.trim() + "_";
			}
		}
		catch( final Exception ignored )
		{
			/* The date stamp suffices. */
		}

		return "";
	}

	/**
	 * The exception and each of its causes, one per line.
	 */
	private static String reason(
		final Throwable failure )
	{
		StringBuilder result = new StringBuilder();
		Throwable     thrown = failure;

		while( thrown != null )
		{
			if( result.length() > 0 )
			{
				result.append( "\n" );
			}

			result.append( thrown.getClass().getSimpleName() );

			if( thrown.getMessage() != null )
			{
				result.append( ": " ).append( thrown.getMessage() );
			}

			if( thrown.getCause() == thrown )
			{
				break;
			}

			thrown = thrown.getCause();
		}

		return result.toString();
	}

	/**
	 * The size of the database in bytes, or 0 when there is none.
	 */
	public static long databaseBytes(
		final Context context )
	{
		File database = context.getDatabasePath( DATABASE_NAME );

		return database == null || !database.exists() ? 0 : database.length();
	}
}
