/*
 * Static accessors read kiosk settings from GPersistentString under keys built from the kioskcfg_
 * prefix and apply defaults and limits. Switch-type settings count as on only when the stored
 * value equals ON exactly; any other value means off.
 */
package si.valrinia.POS_local.kiosk;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The persistent settings the kiosk reads, stored under keys starting with {@link #PREFIX}.
 */
public final class KioskSettings {

	public static final String PREFIX = "kioskcfg_";

	public static final String NUMBER_FROM = KioskSettings.PREFIX + "number_from";
	public static final String NUMBER_TO = KioskSettings.PREFIX + "number_to";
	/**
	 * Unlike the other keys, this one is package-private.
	 */
	static final String LAST_NUMBER = KioskSettings.PREFIX + "last_number";

	public static final String IDLE_SECONDS = KioskSettings.PREFIX + "idle_seconds";
	public static final String WELCOME = KioskSettings.PREFIX + "welcome";
	public static final String TEST_CARD = KioskSettings.PREFIX + "test_card";

	public static final String UPSELL = KioskSettings.PREFIX + "upsell";

	public static final String UPSELL_TRIGGERS = KioskSettings.PREFIX + "upsell_triggers";
	public static final String UPSELL_SUGGESTS = KioskSettings.PREFIX + "upsell_suggests";

	public static final String ON = "DA";
	public static final String OFF = "NE";

	public static final String UPSELL_ON = KioskSettings.ON;
	public static final String UPSELL_OFF = KioskSettings.OFF;

	private static final int DEFAULT_IDLE_SECONDS = 60;
	private static final int MIN_IDLE_SECONDS = 15;

	private static final String DEFAULT_WELCOME = "Naročite tukaj";

	private KioskSettings() {
	}

	public static KioskNumberRange numberRange() {
		// The raw stored strings are passed on unchanged; turning them into a range is left to
		// KioskNumberRange.of.
		return KioskNumberRange.of(
			GPersistentString.Get(KioskSettings.NUMBER_FROM),
			GPersistentString.Get(KioskSettings.NUMBER_TO));
	}

	public static int idleSeconds() {
		try {
			// Surrounding spaces are trimmed before parsing, a non-numeric or empty value falls
			// back to 60, and anything below 15 is raised to 15, so "5" gives 15 and " 90 " gives
			// 90.
			String raw = GPersistentString.Get(KioskSettings.IDLE_SECONDS).trim();
			return Math.max(KioskSettings.MIN_IDLE_SECONDS, Integer.parseInt(raw));
		} catch (NumberFormatException e) {
			return KioskSettings.DEFAULT_IDLE_SECONDS;
		}
	}

	public static String welcome() {
		String raw = GPersistentString.Get(KioskSettings.WELCOME).trim();
		// A blank or whitespace-only value falls back to the default greeting.
		return raw.isEmpty() ? KioskSettings.DEFAULT_WELCOME : raw;
	}

	public static KioskUpsellRule upsellRule() {
		// Upsell is enabled only when the stored value is exactly DA; both item lists are split by
		// KioskUpsellRule.split.
		return new KioskUpsellRule(
			KioskSettings.UPSELL_ON.equals(GPersistentString.Get(KioskSettings.UPSELL)),
			KioskUpsellRule.split(GPersistentString.Get(KioskSettings.UPSELL_TRIGGERS)),
			KioskUpsellRule.split(GPersistentString.Get(KioskSettings.UPSELL_SUGGESTS)));
	}

	public static boolean cardWithoutTerminal() {
		// This is true only for an exact DA, so an unset value keeps the real terminal path.
		return KioskSettings.ON.equals(GPersistentString.Get(KioskSettings.TEST_CARD));
	}
}
