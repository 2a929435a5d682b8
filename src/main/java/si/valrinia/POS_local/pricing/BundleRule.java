package si.valrinia.POS_local.pricing;

/**
 * One pack offer from a price list: {@code payQty} pieces paid, then
 * {@code freeQty} given away, repeated.
 */
public final class BundleRule {

	/** {@code "all"}, {@code "category"} or {@code "article"}. */
	public String scope;
	public String target;
	public int payQty;
	public int freeQty;

	public static BundleRule of(final String scope, final String target, final int payQty, final int freeQty) {
		final BundleRule rule = new BundleRule();
		rule.scope = scope;
		// A null target is stored as empty. The field is public and can still be set to null, so
		// target() guards again.
		rule.target = target == null ? "" : target;
		rule.payQty = payQty;
		rule.freeQty = freeQty;
		return rule;
	}

	/** An article code, a category, or the empty string for "all". */
	public String target() {
		return target == null ? "" : target;
	}

	/** Pieces in one whole set, paid and free. */
	public int setSize() {
		return payQty + freeQty;
	}

	/** How many of the given pieces are free; only whole sets count. */
	public int freeOf(final int quantity) {
		// Example with 2 paid and 1 free: 8 pieces make 2 whole sets, so 2 are free. Call this
		// only after isValid; a set size of 0 throws ArithmeticException.
		return quantity / setSize() * freeQty;
	}

	/** Share of free pieces in one set. */
	double generosity() {
		// With 2 paid and 1 free this is about 0.33; with 3 paid and 1 free it is 0.25.
		return (double) freeQty / setSize();
	}

	/** A known scope, a target unless the scope is "all", and at least one paid and one free piece. */
	public boolean isValid() {
		if (!"all".equals(scope) && !"category".equals(scope) && !"article".equals(scope)) return false;
		if (!"all".equals(scope) && target().isEmpty()) return false;
		// At least one of each keeps setSize above zero for freeOf and generosity.
		return payQty >= 1 && freeQty >= 1;
	}
}
