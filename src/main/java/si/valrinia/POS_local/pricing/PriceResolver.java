package si.valrinia.POS_local.pricing;

import java.util.Collection;
import java.util.List;

/**
 * Answers "which price does this line get?".
 *
 * <p>A list assigned to the buyer wins when it has a rule for the line; otherwise the cheapest rule
 * among the lists for all buyers applies.
 */
public final class PriceResolver {

  private PriceResolver() {}

  /** The resolved price for one line and the list that set it. */
  public static final class Resolution {
    public final String priceListId;
    /** The discount percentage for the line; 0 for a fixed price. */
    public final int discountPct;
    /**
     * The unit price in cents: the fixed price for a fixed-price rule, otherwise the catalogue price
     * (the discount is applied separately through {@link #discountPct}).
     */
    public final long unitPriceCents;
    /** The name of the list that set the price, "" when it has none. */
    public final String priceListName;
    /** Whether a list for all buyers supplied this price. */
    public final boolean promotion;

    Resolution(PriceList priceList, PriceRule rule, long catalogueCents) {
      this.priceListId = priceList.id;
      // Only a list for all buyers marks the result as a promotion.
      this.promotion = priceList.allBuyers;
      this.priceListName = priceList.name == null ? "" : priceList.name;
      if (rule.isFixedPrice()) {
        // A fixed price ignores the catalogue and may even be higher than it.
        this.unitPriceCents = rule.priceCents;
        this.discountPct = 0;
      } else {
        this.unitPriceCents = catalogueCents;
        this.discountPct = rule.discountPct;
      }
    }
  }

  /**
   * The price a line should take, or null when nothing applies and it is sold at the shop's own
   * price.
   *
   * @param lists every price list that may apply
   */
  public static Resolution resolve(
          List<PriceList> lists,
          String partnerCode,
          String articleCode,
          Collection<String> articleCategories,
          long catalogueCents,
          PriceMoment moment) {
    if (lists == null) return null;
    // The list assigned to the buyer
    PriceList named = listOf(lists, partnerCode);
    // A buyer's list that is closed now, or has no rule for the line, falls through to the lists
    // for all buyers rather than straight to the catalogue price.
    if (named != null && named.appliesAt(moment)) {
      PriceRule rule = ruleIn(named, articleCode, articleCategories, catalogueCents);
      if (rule != null) return new Resolution(named, rule, catalogueCents);
    }
    // Lists for all buyers: several may apply and the lowest price wins
    PriceRule best = null;
    PriceList bestList = null;
    for (PriceList list : lists) {
      if (list == null || !list.allBuyers || !list.appliesAt(moment)) continue;
      PriceRule rule = ruleIn(list, articleCode, articleCategories, catalogueCents);
      if (rule == null) continue;
      // Strictly lower only: on a tie the list that comes first keeps the line.
      if (best == null || rule.unitPriceCents(catalogueCents) < best.unitPriceCents(catalogueCents)) {
        best = rule;
        bestList = list;
      }
    }
    if (best == null) return null;
    return new Resolution(bestList, best, catalogueCents);
  }

  /** The list assigned to a partner, or null when there is none. */
  public static PriceList listOf(List<PriceList> lists, String partnerCode) {
    // A blank or missing buyer never has a list of their own, so only lists for all buyers can
    // apply.
    if (lists == null || partnerCode == null || partnerCode.trim().isEmpty()) return null;
    for (PriceList list : lists) {
      // Lists for all buyers are skipped even if they name the partner; the first assigned list
      // wins.
      if (list != null && !list.allBuyers && list.hasPartner(partnerCode)) return list;
    }
    return null;
  }

  /** The article rule, then the cheapest category rule, then the rule for all articles. */
  private static PriceRule ruleIn(
      PriceList list, String articleCode, Collection<String> articleCategories, long catalogueCents) {
    // An article rule wins even when a category rule would be cheaper.
    PriceRule rule = valid(list.ruleFor("article", articleCode));
    if (rule == null) rule = bestCategoryRule(list, articleCategories, catalogueCents);
    // The rule for all articles is keyed by the target "".
    if (rule == null) rule = valid(list.ruleFor("all", ""));
    return rule;
  }

  /** The valid category rule that leaves the article cheapest. */
  private static PriceRule bestCategoryRule(
      PriceList list, Collection<String> articleCategories, long catalogueCents) {
    if (articleCategories == null) return null;
    PriceRule best = null;
    for (PriceRule rule : list.rules()) {
      // An article in several categories takes the category rule that leaves it cheapest.
      if ("category".equals(rule.scope)
          && rule.isValid()
          && articleCategories.contains(rule.target())) {
        if (best == null || rule.unitPriceCents(catalogueCents) < best.unitPriceCents(catalogueCents)) {
          best = rule;
        }
      }
    }
    return best;
  }

  /** An invalid rule counts as no rule. */
  private static PriceRule valid(PriceRule rule) {
    return rule == null || !rule.isValid() ? null : rule;
  }
}
