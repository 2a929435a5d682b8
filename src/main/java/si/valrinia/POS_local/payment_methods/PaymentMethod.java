package si.valrinia.POS_local.payment_methods;

/**
 * Ena dodatna možnost plačila, ki jo je ustvaril uporabnik.
 */
public class PaymentMethod {

	public final long id;
	public final String name;

	/** Komercialna koda tega načina v Birokratu. */
	public final String valriniaCode;

	/**
	 * A disabled method stays stored, but enabledNames leaves it out of the offered options.
	 */
	public final boolean enabled;

	public PaymentMethod(long id, String name, String valriniaCode, boolean enabled) {
		this.id = id;
		this.name = name;
		this.valriniaCode = valriniaCode;
		this.enabled = enabled;
	}
}
