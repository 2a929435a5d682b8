/*
 * Computes the device id used in event lines, log headers and log file names. A stored FURS
 * electronic device id wins; otherwise a random id minted once is reused. Either one then goes
 * through sanitize, so only letters, digits, "-" and "_" reach file names.
 */
package si.valrinia.POS_local.logging;

import java.util.UUID;

import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/**
 * The id of this device in the log: the electronic device id from the stored FURS data, or
 * otherwise a short random id minted once and kept. Only letters, digits, '-' and '_' remain.
 */
final class LogDevice
{
	private static final String	PREF	= "device_log_id";
	
	private LogDevice()
	{
	}
	
	static String id()
	{
		String	fursId	= fromFursData();
		if (!fursId.isEmpty())
		{
			return sanitize(fursId);
		}
		
		return sanitize(minted());
	}
	
	private static String fromFursData()
	{
		try
		{
			if (!GPersistentFursData.Is())
			{
				return "";
			}
			
			FursFiscalData	data	= GPersistentFursData.Get("printing");
			String			value	= data == null ? null : data.getElectronicDeviceId();
			// A missing, blank or exactly "TEST" value falls back to the minted id, and so does
			// any exception.
			if (value == null || value.trim().isEmpty() || value.equals("TEST"))
			{
				return "";
			}
			
			return value.trim();
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	
	private static String minted()
	{
		String	stored	= GPersistentString.Get(PREF, PREF);
		if (!stored.isEmpty())
		{
			return stored;
		}
		
		// The first eight characters of a random UUID are hex digits, so the minted id passes
		// sanitize unchanged; it is stored so that later calls return the same value.
		String	fresh	= UUID.randomUUID().toString().substring(0, 8);
		GPersistentString.Set(PREF, PREF, fresh);
		return fresh;
	}
	
	private static String sanitize(String value)
	{
		StringBuilder	out	= new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char	c	= value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')
			{
				out.append(c);
			}
			else
			{
				// Other characters are replaced, not removed, so "AB 1/2" becomes "AB_1_2" and the
				// length is kept; only an empty input gives an empty result, which becomes
				// "blagajna".
				out.append('_');
			}
		}
		
		String	result	= out.toString();
		return result.isEmpty() ? "blagajna" : result;
	}
}
