package si.valrinia.POS_local.payment_methods;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.PaymentMethodStore;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.upn_qr.UpnQrSettings;

/**
 * Načini plačila v aplikaciji: privzeti in dodatni, shranjeni v bazi.
 */
public final class PaymentMethods {

	private PaymentMethods() {}

	/** Dodatne možnosti, ki jih je ustvaril uporabnik. */
	public static List<PaymentMethod> custom() {
		// Every call reads the store again, so the methods below each see the current rows.
		return store().getAll();
	}

	/** Imena vseh vklopljenih možnosti v vrstnem redu za prikaz. */
	public static List<String> enabledNames() {
		return PaymentMethodRules.enabledNames(
				isBuiltInOn("NACINPLACILAGOTOVINA"),
				isBuiltInOn("NACINPLACILAKARTICA"),
				isDobavnicaOffered(),
				custom());
	}

	/** Dobavnica je ponujena le z ustrezno licenco in vklopljeno nastavitvijo. */
	public static boolean isDobavnicaOffered() {
		return Licence.allows(LicensedModule.DOBAVNICA)
				&& isBuiltInOn("NACINPLACILADOBAVNICA");
	}

	/** Imena možnosti za kartični terminal: kartica in vse dodatne možnosti. */
	public static List<String> terminalNames() {
		final List<String> imena = new ArrayList<>();
		// Kartica is always first and is listed even when its setting is off. Custom methods are
		// listed whether enabled or not.
		imena.add(PaymentMethodRules.KARTICA);
		for (final PaymentMethod m : custom()) {
			imena.add(m.name);
		}
		return imena;
	}

	/**
	 * Možnosti, na katere se da zamenjati dokument, plačan s trenutno možnostjo.
	 */
	public static List<String> changeTargets(final String current) {
		return PaymentMethodRules.changeTargets(current, enabledNames());
	}

	public static boolean isBuiltInOn(final String nastavitev) {
		// Only the exact string "false" turns a built-in option off, so "False" still counts as
		// on.
		return !GPersistentString.Get(nastavitev).equals(FALSE);
	}

	/** Glej {@link PaymentMethodRules#isTheLastOne(String, List)}. */
	public static boolean isTheLastOne(final String name) {
		return PaymentMethodRules.isTheLastOne(name, enabledNames());
	}

	/** Komercialna koda v Birokratu za dano ime načina plačila. */
	public static String valriniaCode(final String name) {
		return PaymentMethodRules.valriniaCode(name, custom());
	}

	/** Glej {@link PaymentMethodRules#nameProblem(String, List, long)}. */
	public static String nameProblem(final String name, final long ownId) {
		return PaymentMethodRules.nameProblem(name, custom(), ownId);
	}

	/**
	 * Razlog, zakaj možnosti ni mogoče preimenovati: z njo so plačani dokumenti,
	 * ki še niso izvoženi v Valrinia.
	 * @return {@code null}, če je preimenovanje dovoljeno, sicer besedilo razloga
	 */
	public static String renameProblem(final PaymentMethod method) {
		// When data stays on the device, renaming is never blocked.
		if (Provisioning.keepsDataOnDevice()) return null;
		final int neIzvozeni = store().unexportedOrdersPaidWith(method.name);
		// A count of zero allows the rename. Any other count blocks it and is reported in the
		// message.
		if (neIzvozeni == 0) return null;
		return "Z načinom \"" + method.name + "\" je plačanih "
				+ neIzvozeni
				+ " dokumentov, ki še niso izvoženi v Valrinia. Najprej jih izvozite.";
	}

	/** Doda novo možnost plačila, ki je takoj vklopljena. */
	public static void add(final String name, final String valriniaCode) {
		// Only the name is trimmed; the code is stored as given.
		store().add(name.trim(), valriniaCode, true);
	}

	/**
	 * Shrani spremenjeno možnost in prenese preimenovanje na nastavitve, ki se
	 * sklicujejo nanjo.
	 */
	public static void update(final PaymentMethod method, final PaymentMethod updated) {
		store().update(updated);
		// The store is written first. Each trigger setting is then compared with the old name and
		// follows the rename.
		if (method.name.equals(EllyPaySettings.triggerMethod())) {
			EllyPaySettings.setTriggerMethod(updated.name);
		}
		if (method.name.equals(UpnQrSettings.triggerMethod())) {
			UpnQrSettings.setTriggerMethod(updated.name);
		}
	}

	/** Možnost s danim identifikatorjem, ali {@code null}. */
	public static PaymentMethod find(final long id) {
		// This is a linear search over a fresh read of all custom methods. An unknown id gives
		// null.
		for (final PaymentMethod m : custom()) {
			if (m.id == id) return m;
		}
		return null;
	}

	public static void setEnabled(final long id, final boolean enabled) {
		store().setEnabled(id, enabled);
	}

	public static void delete(final PaymentMethod method) {
		store().delete(method.id);
		// When the deleted method was the EllyPay trigger, the trigger falls back to Kartica; the
		// UPN QR trigger falls back to its default.
		if (method.name.equals(EllyPaySettings.triggerMethod())) {
			EllyPaySettings.setTriggerMethod(PaymentMethodRules.KARTICA);
		}
		if (method.name.equals(UpnQrSettings.triggerMethod())) {
			UpnQrSettings.setTriggerMethod(UpnQrSettings.DEFAULT_NACIN_PLACILA);
		}
	}

	private static PaymentMethodStore store() {
		return PaymentMethodStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
	}

	private static final String FALSE = "false";
}
