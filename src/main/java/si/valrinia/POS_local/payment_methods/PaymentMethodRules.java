package si.valrinia.POS_local.payment_methods;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pravila o načinih plačila, ki jih je mogoče preveriti brez Androida.
 * <p>
 * Način plačila je določen z imenom.
 */
public final class PaymentMethodRules {

	private PaymentMethodRules() {}

	/** Imena privzetih načinov plačila. */
	public static final String GOTOVINA = "Gotovina";
	public static final String KARTICA = "Kartica";
	public static final String DOBAVNICA = "Dobavnica";

	/** Komercialne kode privzetih načinov v Birokratu. */
	public static final String CODE_KARTICA = "K";
	public static final String CODE_DOBAVNICA = "T";
	public static final String CODE_GOTOVINA = "G";

	/** Največja dolžina imena načina plačila, v znakih. */
	public static final int MAX_NAME_LENGTH = 17;

	/** Imena, ki jih ni mogoče uporabiti za dodatne načine plačila. */
	private static final String[] RESERVED = {GOTOVINA, KARTICA, DOBAVNICA, "Neznano"};

	/**
	 * Ali je to ime uporabno in še nezasedeno? Vrne razlog, zakaj ni, ali {@code null}.
	 * Imena se primerjajo brez presledkov na robovih in brez razlike med velikimi in malimi črkami.
	 */
	public static String nameProblem(final String name, final List<PaymentMethod> obstojeci, final long ownId) {
		// A null name is treated as empty. The length is counted after trimming, so "  Bon  "
		// counts as 3 characters.
		final String ime = name == null ? "" : name.trim();
		if (ime.isEmpty()) return "Vpišite ime načina plačila.";
		if (ime.length() > MAX_NAME_LENGTH) {
			return "Ime je lahko dolgo največ " + MAX_NAME_LENGTH + " znakov.";
		}
		// Reserved names are refused in any letter case. The last entry has no code, so
		// valriniaCode returns null for it.
		for (final String rezerviran : RESERVED) {
			if (sameName(rezerviran, ime)) {
				return "Ime \"" + rezerviran + "\" je že rezervirano.";
			}
		}
		for (final PaymentMethod drug : obstojeci) {
			// Skipping the method's own id lets an edit keep its current name. For a new method,
			// pass an id that no stored method has.
			if (drug.id == ownId) continue;
			if (sameName(drug.name, ime)) {
				return "Način plačila s tem imenom že obstaja.";
			}
		}
		return null;
	}

	/** Imena vseh vklopljenih možnosti, v vrstnem redu za prikaz. */
	public static List<String> enabledNames(final boolean gotovina,
											final boolean kartica,
											final boolean dobavnica,
											final List<PaymentMethod> dodatne) {
		final List<String> imena = new ArrayList<>();
		if (gotovina) imena.add(GOTOVINA);
		if (kartica) imena.add(KARTICA);
		if (dobavnica) imena.add(DOBAVNICA);
		for (final PaymentMethod m : dodatne) {
			if (m.enabled) imena.add(m.name);
		}
		return imena;
	}

	/**
	 * Možnosti, na katere se da zamenjati dokument s trenutne možnosti.
	 * <p>
	 * Dobavnica je izvzeta vedno, četudi je vklopljena. Izvzeta je tudi
	 * trenutna možnost.
	 */
	public static List<String> changeTargets(final String current, final List<String> enabled) {
		final List<String> cilji = new ArrayList<>();
		for (final String ime : enabled) {
			// Only exact spelling is excluded here, since these names come from enabledNames and
			// not from user input.
			if (DOBAVNICA.equals(ime)) continue;
			if (ime.equals(current)) continue;
			cilji.add(ime);
		}
		return cilji;
	}

	/** Ali je to edina vklopljena možnost? */
	public static boolean isTheLastOne(final String name, final List<String> enabled) {
		// An empty list gives false.
		return enabled.size() == 1 && enabled.get(0).equals(name);
	}

	/** Komercialna koda tega načina v Birokratu, ali {@code null}, če ga ni. */
	public static String valriniaCode(final String name, final List<PaymentMethod> obstojeci) {
		if (GOTOVINA.equals(name)) return CODE_GOTOVINA;
		if (KARTICA.equals(name)) return CODE_KARTICA;
		if (DOBAVNICA.equals(name)) return CODE_DOBAVNICA;
		for (final PaymentMethod m : obstojeci) {
			// Unlike nameProblem, this match is exact and case-sensitive. Built-in names are
			// checked first and the first custom match wins.
			if (m.name.equals(name)) return m.valriniaCode;
		}
		return null;
	}

	/** Primerja imeni brez presledkov na robovih in brez razlike med velikimi in malimi črkami. */
	private static boolean sameName(final String a, final String b) {
		// Locale.ROOT keeps lowercasing independent of the device language, for example the
		// Turkish dotted i.
		return a.trim().toLowerCase(Locale.ROOT).equals(b.trim().toLowerCase(Locale.ROOT));
	}
}
