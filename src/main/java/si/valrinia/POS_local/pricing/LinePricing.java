package si.valrinia.POS_local.pricing;

import com.google.gson.annotations.SerializedName;

/**
 * A sale line's price and the reason it is that price. Lives in {@code Row.pricing}.
 *
 * <p>{@link #catalogueCents} is what the line read before any list applied; it lets {@link
 * LinePricer#resetLine} return a line to the right place.
 */
public final class LinePricing {

  // Sources the line can be marked with:
  /** Priced at the shop's own catalogue price, no list applied. */
  public static final String CATALOGUE = "catalogue";
  /** The price was keyed in by hand; nothing may re-price it. */
  public static final String MANUAL = "manual";
  /** Priced by a list assigned to the buyer. */
  public static final String PRICE_LIST = "price_list";
  /** Priced by a list that applies to all buyers, or a bundle promotion. */
  public static final String PROMOTION = "promotion";

  /**
   * One of the four source constants; null on an instance built by the no-argument constructor.
   */
  @SerializedName("Source")
  public String source;

  /** The shop's own price for this line at the time it was priced, in cents. */
  @SerializedName("CatalogueCents")
  public Long catalogueCents;

  /**
   * Null for catalogue and manual lines.
   */
  @SerializedName("PriceListId")
  public String priceListId;

  /** The name of the list that set the price, as it was at that time. */
  @SerializedName("PriceListName")
  public String priceListName;

  /**
   * True when this line is the free item of a bundle promotion. Its {@link #catalogueCents} is the
   * article's real price and its {@link #priceListId} says which promotion claimed it.
   */
  @SerializedName("BundleFree")
  public boolean bundleFree;

  /**
   * Needed when the sidecar is read back from JSON; fields start as null and false.
   */
  public LinePricing() {}

  public static LinePricing bundleFree(long articleCents, BundlePlan.Match claim) {
    LinePricing pricing = new LinePricing();
    pricing.source = PROMOTION;
    pricing.catalogueCents = articleCents;
    pricing.priceListId = claim.list.id;
    // A missing list name is stored as "".
    pricing.priceListName = claim.list.name == null ? "" : claim.list.name;
    pricing.bundleFree = true;
    return pricing;
  }

  /** Null-safe: rows may have no pricing at all. */
  public static boolean isBundleFree(LinePricing pricing) {
    return pricing != null && pricing.bundleFree;
  }

  public static LinePricing catalogue(long catalogueCents) {
    LinePricing pricing = new LinePricing();
    pricing.source = CATALOGUE;
    pricing.catalogueCents = catalogueCents;
    return pricing;
  }

  public static LinePricing priceList(long catalogueCents, PriceResolver.Resolution resolution) {
    LinePricing pricing = new LinePricing();
    // A list for all buyers marks the line as a promotion, which makes promotionName report it.
    pricing.source = resolution.promotion ? PROMOTION : PRICE_LIST;
    pricing.catalogueCents = catalogueCents;
    pricing.priceListId = resolution.priceListId;
    pricing.priceListName = resolution.priceListName;
    return pricing;
  }

  /** Keeps the catalogue anchor so a reset still knows where to return to. */
  public static LinePricing manual(LinePricing previous) {
    LinePricing pricing = new LinePricing();
    pricing.source = MANUAL;
    // A manual edit drops the list id and name but keeps the anchor; with no previous sidecar the
    // anchor is null and a reset falls back to today's catalogue.
    pricing.catalogueCents = previous == null ? null : previous.catalogueCents;
    return pricing;
  }

  public boolean isManual() {
    return MANUAL.equals(source);
  }

  public boolean isPriceList() {
    return PRICE_LIST.equals(source);
  }

  public boolean isPromotion() {
    return PROMOTION.equals(source);
  }

  /** The promotion's name, or "" when the line was not priced by a promotion. */
  public static String promotionName(LinePricing pricing) {
    if (pricing == null || !pricing.isPromotion()) return "";
    return pricing.priceListName == null ? "" : pricing.priceListName.trim();
  }

  /**
   * Copies every field; a new field must be added here as well.
   */
  public LinePricing copy() {
    LinePricing copy = new LinePricing();
    copy.source = source;
    copy.catalogueCents = catalogueCents;
    copy.priceListId = priceListId;
    copy.priceListName = priceListName;
    copy.bundleFree = bundleFree;
    return copy;
  }
}
