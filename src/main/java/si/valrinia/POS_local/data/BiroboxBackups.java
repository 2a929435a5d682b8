package si.valrinia.POS_local.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backups on the data server, offered for a restore.
 *
 * <p>Pure text in, {@link Entry}s out.
 */
public final
class BiroboxBackups
{
	/**
	 * A name ending in an eight-digit date, with whatever precedes the date.
	 */
	private static final Pattern DATED = Pattern.compile( "^(.*?)([0-9]{8})$" );

	private BiroboxBackups() {}

	/**
	 * The backups in {@code Backups/} and in the root folder, as below.
	 */
	public static List<Entry> list(
		final IDataAccessor data ) throws Exception
	{
		List<String> names = new ArrayList<>();

		names.addAll( BackupFolder.list( data, BackupFolder.NAME ) );
		names.addAll( BackupFolder.list( data, "" ) );

		return from( names );
	}

	/**
	 * Turn the names given into backups, newest first.
	 */
	static List<Entry> from(
		final List<String> names )
	{
		/* The parts of one backup share the name up to "part"; each backup is offered once, by
		 * the first key seen for its bare name. */
		Set<String> keys    = new LinkedHashSet<>();
		Set<String> dedupe  = new LinkedHashSet<>();

		for( String name : names )
		{
			if( name == null || !name.endsWith( ".bak" ) )
			{
				continue;
			}

			int part = name.lastIndexOf( "part" );

			if( part != -1 )
			{
				name = name.substring( 0, part );
			}

			if( dedupe.add( BackupFolder.bare( name ) ) )
			{
				keys.add( name );
			}
		}

		List<Entry> backups = new ArrayList<>();

		for( String key : keys )
		{
			Matcher matcher = DATED.matcher( BackupFolder.bare( key ) );

			if( matcher.matches() )
			{
				String device = matcher.group( 1 );

				if( device.endsWith( "_" ) )
				{
					device = device.substring( 0, device.length() - 1 );
				}

				backups.add( new Entry( key, matcher.group( 2 ), device ) );
			}
			else
			{
				backups.add( new Entry( key, "", "" ) );
			}
		}

		Collections.sort( backups, new Comparator<Entry>()
		{
			@Override
			public int compare( final Entry first, final Entry second )
			{
				/* Undated at the bottom, newest dated at the top. */
				if( first.date.isEmpty() != second.date.isEmpty() )
				{
					return first.date.isEmpty() ? 1 : -1;
				}

				int byDate = second.date.compareTo( first.date );

				return byDate != 0 ? byDate : first.name.compareTo( second.name );
			}
		} );

		return backups;
	}

	public static String[] labels(
		final List<Entry> backups )
	{
		String[] labels = new String[ backups.size() ];

		for( int i = 0; i < backups.size(); ++i )
		{
			labels[ i ] = backups.get( i ).label;
		}

		return labels;
	}

	/**
	 * One backup: its key, the date from its name, and whatever preceded the date, shown as the
	 * device beside the date.
	 */
	public static class Entry
	{
		public final String name;

		private final String date;
		private final String device;

		public final String label;

		Entry(
			final String name,
			final String date,
			final String deviceCode )
		{
			this.name   = name;
			this.date   = date;
			this.device = deviceCode;
			this.label  = label( date, deviceCode, name );
		}

		private static String label(
			final String date,
			final String deviceCode,
			final String name )
		{
			if( date.isEmpty() )
			{
				return name;
			}

			String nice = date.substring( 6, 8 ) + "." + date.substring( 4, 6 ) + "." + date.substring( 0, 4 );

			return deviceCode.isEmpty() ? nice : nice + "  (" + deviceCode + ")";
		}
	}
}
