package si.valrinia.POS_local.pricing;

/**
 * A single pricing rule: either a discount or a fixed price.
 *
 * <p>A discount works on top of the normal price; a fixed price
 * replaces it outright and the normal price is ignored.
 *
 * <p>Fixed prices are integer cents.
 */
public final class PriceRule {

    public static final String SCOPE_ALL = "all";
    public static final String SCOPE_CATEGORY = "category";
    public static final String SCOPE_ARTICLE = "article";

    /** {@link #SCOPE_ALL}, {@link #SCOPE_CATEGORY} or {@link #SCOPE_ARTICLE}. */
    public String scope;

    /** Category name, article code, or empty for "all". */
    public String target;

    /** Percentage off. {@code null} when this rule carries a fixed price instead. */
    public Integer discountPct;

    /** Fixed price in cents. {@code null} when this rule carries a discount instead. */
    public Long priceCents;

    public static PriceRule discount(String scope, String target, int pct) {
        PriceRule r = new PriceRule();
        r.scope = scope;
        // A null target is stored as empty, so target() and isValid() never see null from these
        // factories.
        r.target = target == null ? "" : target;
        r.discountPct = pct;
        return r;
    }

    public static PriceRule fixedPrice(String scope, String target, long cents) {
        PriceRule r = new PriceRule();
        r.scope = scope;
        r.target = target == null ? "" : target;
        r.priceCents = cents;
        return r;
    }

    public boolean isFixedPrice() { return priceCents != null; }

    public String target() { return target == null ? "" : target; }

    /**
     * The price this rule gives a single item, given what it would
     * otherwise cost.
     */
    public long unitPriceCents(long normalCents) {
        // A fixed price wins outright, and normalCents is ignored.
        if (priceCents != null) return priceCents;
        // A rule with no discount value leaves the normal price unchanged.
        int pct = discountPct == null ? 0 : discountPct;
        // Worked example: 1000 cents at 15% gives 1000 * 85 / 100.0 = 850. The product is taken in
        // long before the division, and halves round up, so 10 cents at 25% gives 7.5, which
        // becomes 8.
        return Math.round(normalCents * (100 - pct) / 100.0);
    }

    /** Whether the rule has a known scope, a target where needed and exactly one valid value. */
    public boolean isValid() {
        boolean knownScope = SCOPE_ALL.equals(scope)
                || SCOPE_CATEGORY.equals(scope)
                || SCOPE_ARTICLE.equals(scope);
        if (!knownScope) return false;
        // Only an "all" rule may have an empty target. A null target counts as empty.
        if (!SCOPE_ALL.equals(scope) && target().isEmpty()) return false;
        // Exactly one of the two fields may be set.
        if ((discountPct == null) == (priceCents == null)) return false;
        if (discountPct != null) return discountPct >= 0 && discountPct <= 100;
        // This is reached only when priceCents is set, because the exactly-one check above rules
        // out both being null.
        return priceCents >= 0;
    }
}
