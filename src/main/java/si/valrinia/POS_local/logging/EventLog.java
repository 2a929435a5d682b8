/*
 * Turns each kind of event into one text line and hands it to EventLogFile on a background thread.
 * Every public method builds its line the same way: start writes the local timestamp and the event
 * type, field adds " | name=value" pairs in a fixed order, and record turns the builder into a
 * String and queues it. Because QUEUE has one thread, lines reach EventLogFile in the order record
 * was called, and its file and upload work never runs in parallel. The operator field comes from
 * the signed-in operator, or else from the stored last login user.
 */
package si.valrinia.POS_local.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;

/**
 * Builds one dated line per event and hands it to EventLogFile on a single background thread.
 * None of the public methods throws.
 */
public final class EventLog
{
	/**
	 * Used as both the preference key and the value name under which noteAppVersion keeps the
	 * version seen at the last launch.
	 */
	private static final String	VERSION_PREF	= "event_log_last_version";
	/**
	 * One worker thread, so queued writes run one at a time in submission order, and callers never
	 * wait for storage or the network.
	 */
	private static final ExecutorService QUEUE	= Executors.newSingleThreadExecutor();
	
	private EventLog()
	{
	}
	
	/**
	 * A login attempt, successful or not.
	 */
	public static void login(String username, boolean success)
	{
		try
		{
			// Unlike the other events, the user comes from the argument, not from operator(), so a
			// failed attempt still logs the name that was tried.
			StringBuilder	message	= start("PRIJAVA");
			field(message, "uporabnik", username);
			field(message, "naprava", LogDevice.id());
			field(message, "verzija", BuildConfig.VERSION_NAME);
			field(message, "izid", success ? "uspeh" : "napacno geslo");
			record(message);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Written when an install is started, with a fixed outcome text; noteAppVersion writes the
	 * matching "namescena" line once a differing version is running.
	 */
	public static void updateStarted(String fromVersion, String toVersion)
	{
		try
		{
			StringBuilder	message	= start("POSODOBITEV");
			field(message, "uporabnik", operator());
			field(message, "naprava", LogDevice.id());
			field(message, "iz", fromVersion);
			field(message, "na", toVersion);
			field(message, "izid", "zagnana namestitev");
			record(message);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Stores the running version and records an installed update when it differs from the
	 * version seen at the previous launch.
	 */
	public static void noteAppVersion()
	{
		try
		{
			String	seen	= GPersistentString.Get(VERSION_PREF, VERSION_PREF);
			// Any difference counts, a downgrade included; an equal version leaves both the
			// preference and the log untouched.
			if (!seen.equals(BuildConfig.VERSION_NAME))
			{
				// Stored before the line is built, so even if building or queueing fails below,
				// the next launch compares against the new version and this change is recorded at
				// most once.
				GPersistentString.Set(VERSION_PREF, VERSION_PREF, BuildConfig.VERSION_NAME);
				
				// An empty stored value gives no event, because there is no previous version to
				// report; only the current one is stored.
				if (!seen.isEmpty())
				{
					StringBuilder	message	= start("POSODOBITEV");
					// Takes the stored last login user directly, skipping the signed-in operator
					// that operator() would prefer.
					field(message, "zadnji_uporabnik", lastOperator());
					field(message, "naprava", LogDevice.id());
					field(message, "iz", seen);
					field(message, "na", BuildConfig.VERSION_NAME);
					field(message, "izid", "namescena");
					record(message);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * A business premise registration at FURS, with the request that was sent.
	 */
	public static void fursRegistration(SFurs_BusinessPremiseRequest request, String pem, boolean register, boolean production, boolean success, String errorMessage)
	{
		try
		{
			StringBuilder	message	= start("FURS-REG");
			field(message, "uporabnik", operator());
			field(message, "naprava", LogDevice.id());
			field(message, "verzija", BuildConfig.VERSION_NAME);
			field(message, "okolje", production ? "produkcija" : "test");
			field(message, "izid", success ? "uspeh" : "zavrnjeno");
			// The error field is written only when the message has visible text; a null, empty or
			// blank message leaves the field out entirely.
			if (errorMessage != null && !errorMessage.trim().isEmpty())
			{
				field(message, "napaka", errorMessage);
			}
			
			// The request fields come after the outcome, then the device certificate text and the
			// register flag; clean folds any line breaks in pem into spaces, so everything stays
			// on this one line.
			FursRequestFields.append(message, request);
			field(message, "elektronska_naprava", pem);
			field(message, "davcni_zavezanec", register ? "da" : "ne");
			record(message);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * A business premise closure at FURS, with the request that was sent.
	 */
	public static void fursClosure(SFurs_BusinessPremiseRequest request, String pem, boolean production, boolean success, String errorMessage)
	{
		try
		{
			StringBuilder	message	= start("FURS-ZAPRTJE");
			field(message, "uporabnik", operator());
			field(message, "naprava", LogDevice.id());
			field(message, "verzija", BuildConfig.VERSION_NAME);
			field(message, "okolje", production ? "produkcija" : "test");
			field(message, "izid", success ? "uspeh" : "zavrnjeno");
			if (errorMessage != null && !errorMessage.trim().isEmpty())
			{
				field(message, "napaka", errorMessage);
			}
			
			FursRequestFields.append(message, request);
			field(message, "elektronska_naprava", pem);
			record(message);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * A backup of the data, where it went and how it ended.
	 */
	public static void backup(String path, String cloud, boolean success, String errorMessage)
	{
		try
		{
			StringBuilder	message	= start("VARNOSTNA-KOPIJA");
			field(message, "uporabnik", operator());
			field(message, "naprava", LogDevice.id());
			field(message, "verzija", BuildConfig.VERSION_NAME);
			field(message, "kam", path);
			
			// The copy field appears only for a non-blank cloud value, while "kam" is always
			// written, even when path is null.
			if (cloud != null && !cloud.trim().isEmpty())
			{
				field(message, "kopija", cloud);
			}
			
			field(message, "izid", success ? "uspeh" : "neuspeh");
			if (errorMessage != null && !errorMessage.trim().isEmpty())
			{
				field(message, "napaka", errorMessage);
			}
			record(message);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * A restore of a backup, where it came from and how it ended.
	 */
	public static void restore(String path, String cloud, boolean success, String errorMessage)
	{
		try
		{
			StringBuilder	message	= start("OBNOVITEV");
			field(message, "uporabnik", operator());
			field(message, "naprava", LogDevice.id());
			field(message, "verzija", BuildConfig.VERSION_NAME);
			field(message, "od_kod", path);
			
			if (cloud != null && !cloud.trim().isEmpty())
			{
				field(message, "kopija", cloud);
			}
			
			field(message, "izid", success ? "uspeh" : "neuspeh");
			if (errorMessage != null && !errorMessage.trim().isEmpty())
			{
				field(message, "napaka", errorMessage);
			}
			record(message);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * A support request, with the operator and version that sent it.
	 */
	public static void support(String subject, boolean backupAttached)
	{
		try
		{
			StringBuilder	message	= start("PODPORA");
			field(message, "uporabnik", operator());
			field(message, "naprava", LogDevice.id());
			field(message, "verzija", BuildConfig.VERSION_NAME);
			field(message, "priloga", backupAttached ? "varnostna kopija" : "brez");
			field(message, "sporocilo", subject);
			record(message);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Entering a deactivated till.
	 */
	public static void deactivatedTillEntered()
	{
		try
		{
			StringBuilder	message	= start("DEAKTIVIRANA");
			field(message, "uporabnik", operator());
			field(message, "naprava", LogDevice.id());
			field(message, "verzija", BuildConfig.VERSION_NAME);
			record(message);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * A change of an invoice's payment method, with the open closing summary if there is one.
	 */
	public static void paymentMethodChanged(String number, String methodBefore, String methodAfter, Integer openSummary)
	{
		try
		{
			StringBuilder	message	= start("NACIN PLACILA");
			field(message, "racun", number);
			field(message, "iz", methodBefore);
			field(message, "v", methodAfter);
			// A null summary is written as "se ni"; otherwise the number gets a Z prefix, so 12
			// becomes "Z12".
			field(message, "zobracun", openSummary == null ? "se ni" : "Z" + openSummary);
			field(message, "uporabnik", operator());
			field(message, "naprava", LogDevice.id());
			record(message);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The id the log uses for this device, or an empty string when it cannot be determined.
	 */
	public static String deviceId()
	{
		// Returns the same id the log lines use, but turns any failure inside LogDevice into an
		// empty string.
		try
		{
			return LogDevice.id();
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	private static StringBuilder start(String type)
	{
		StringBuilder	message	= new StringBuilder();
		// A new SimpleDateFormat is made on each call because instances are not thread-safe and
		// start runs on every caller's thread; the time is device-local, to the second.
		message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		message.append(" | ").append(type);
		return message;
	}
	
	/**
	 * Package-visible so that FursRequestFields adds its fields in the same " | name=value" form
	 * with the same cleaning.
	 */
	static void field(StringBuilder message, String name, String value)
	{
		message.append(" | ").append(name).append('=').append(clean(value));
	}
	
	private static String clean(String value)
	{
		if (value == null)
		{
			return "";
		}
		
		// "|" becomes "/" so the separator between fields stays unambiguous, and CR and LF become
		// spaces so one event never spans lines, which EventLogFile's check for date-led lines
		// depends on. A null value gives "name=".
		return value.replace("|", "/").replace("\r", " ").replace("\n", " ").trim();
	}
	
	private static void record(final StringBuilder message)
	{
		// The text is fixed here on the caller's thread, so the worker never touches the builder.
		final String	line	= message.toString();
		QUEUE.submit(new Runnable()
		{
			@Override
			public void run()
			{
				EventLogFile.write(line);
			}
		});
	}
	
	/**
	 * Prefers the signed-in operator's username; with no operator, or a null username, it falls
	 * back to the stored last login user.
	 */
	private static String operator()
	{
		if (GGlobals.vpisaniOperater != null && GGlobals.vpisaniOperater.username != null)
		{
			return GGlobals.vpisaniOperater.username;
		}
		
		return lastOperator();
	}
	
	private static String lastOperator()
	{
		return GPersistentString.Get("last_login_user", "last_login_user");
	}
}
