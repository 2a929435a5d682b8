package si.valrinia.POS_local.pricing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantMerger;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.migration.Money;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillCatalogue;

/**
 * Anchors a sale line to its catalogue price and applies the price lists that apply to it for the
 * buyer on the order.
 *
 * <p>{@link #priceAddedLine} prices a freshly added line, {@link #repriceForBuyer} re-prices the
 * pending lines for the selected buyer, {@link #defaultUnitPrice} gives the starting price for an
 * article, and {@link #resetLine} returns one line to its catalogue-based price. Each priced row
 * carries a {@link LinePricing} sidecar that records how its price was reached.
 */
public final class LinePricer {

  /**
   * Column headers are matched by exact text against the header row; a mismatch makes every lookup
   * return "" and the line is then left unpriced.
   */
  private static final String DISCOUNT = "Popust";
  private static final String PRICE = "Cena z davkom";
  private static final String SIFRA = "Šifra artikla";

  private LinePricer() {
  }

  /** Prices a line that was just added, starting from the price in the row. */
  public static void priceAddedLine(ITableCursor cursor, Row row) {
    // Null inputs leave the line exactly as it was added.
    if (cursor == null || row == null) return;
    try {
      // The row must be the same object that sits in the order list; an equal copy is not found
      // and nothing is priced.
      int index = indexOf(cursor.getOrderList(), row);
      if (index < 0) return;
      Long catalogueCents = cents(value(row, cursor.getHeaderRow(), PRICE));
      if (catalogueCents == null) return;
      apply(cursor, index, code(row, cursor.getHeaderRow()), catalogueCents, partnerCode(cursor));
    } catch (Exception e) {
      // Leave the line alone: a working order beats an aborted add.
    }
  }

  /**
   * Re-evaluates every line still at its catalogue price (never one changed by hand) against the
   * buyer selected now.
   *
   * <p>Bundle free lines are excluded: re-pricing one would turn a gift into a paid line the moment
   * a partner is picked.
   */
  public static void repriceForBuyer(ITableCursor cursor) {
    if (cursor == null) return;
    String buyer = partnerCode(cursor);
    List<Row> rows = cursor.getOrderList();
    Row header = cursor.getHeaderRow();
    if (rows == null || header == null) return;
    double[] sent = SentLines.sentPerLine(cursor);
    for (int i = 0; i < rows.size(); i++) {
      Row row = rows.get(i);
      if (row == null || row.columns == null || row.columns.isEmpty()) continue;
      // Separators and lines already sent keep their price.
      if ("SEPARATION".equals(row.columns.get(0).getValue()) || sent[i] > 0) continue;
      try {
        Long catalogueCents = catalogueOf(row, header);
        if (catalogueCents == null) continue;
        apply(cursor, i, code(row, header), catalogueCents, buyer);
      } catch (Exception e) {
        // Skip a single bad line; the rest re-price.
      }
    }
  }

  /**
   * Returns a line to its shop price, regardless of how many edits it has had.
   *
   * @return true when the line was reset, false when it is a bundle free line, has no known
   *     catalogue price, or cannot be read
   */
  public static boolean resetLine(ITableCursor cursor, int index) {
    if (cursor == null) return false;
    try {
      Row row = cursor.getOrderList().get(index);
      // A bundle free line is never reset on its own.
      if (LinePricing.isBundleFree(row.pricing)) return false;
      String articleCode = code(row, cursor.getHeaderRow());
      // Prefer the anchor captured when the line was first priced, so a reset returns to the price
      // the line started from even after the catalogue changed; today's catalogue is used only
      // when no anchor was captured.
      Long catalogueCents = known(row) ? row.pricing.catalogueCents : null;
      if (catalogueCents == null) catalogueCents = catalogueNow(articleCode);
      if (catalogueCents == null) return false;
      apply(cursor, index, articleCode, catalogueCents, partnerCode(cursor));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The price a new line for this article starts at: the catalogue price, re-priced by whichever list
   * applies for the buyer on the order.
   *
   * @return the starting price, or null when the article has no catalogue price
   */
  public static BigDecimal defaultUnitPrice(ITableCursor cursor, String article) {
    Long catalogueCents = catalogueNow(article);
    if (catalogueCents == null) return null;
    PriceResolver.Resolution resolution =
        resolve(article, catalogueCents, partnerCode(cursor));
    // Scale 2 reads the cents as a decimal, so 1250 becomes 12.50.
    return BigDecimal.valueOf(resolution == null ? catalogueCents : resolution.unitPriceCents, 2);
  }

  /** Computes the price, the buyer's discount, and why, and writes all three onto the row. */
  static void apply(
      ITableCursor cursor, int index, String articleCode, long catalogueCents, String partnerCode) {
    PriceResolver.Resolution resolution = resolve(articleCode, catalogueCents, partnerCode);
    if (resolution == null) {
      // The "0" discount clears any percentage an earlier list left on the line.
      cursor.applyPricing(index, format(catalogueCents), "0", LinePricing.catalogue(catalogueCents));
      return;
    }
    cursor.applyPricing(
        index,
        format(resolution.unitPriceCents),
        String.valueOf(resolution.discountPct),
        LinePricing.priceList(catalogueCents, resolution));
  }

  private static PriceResolver.Resolution resolve(
      String articleCode, long catalogueCents, String partnerCode) {
    return PriceResolver.resolve(
        PriceLists.applying(),
        partnerCode,
        articleCode,
        categoriesOf(articleCode),
        catalogueCents,
        PriceMoment.now());
  }

  /**
   * The price to start a line from: the sidecar's catalogue price when captured, otherwise today's
   * catalogue price. A row without a sidecar is only moved when its price still matches the
   * catalogue and it carries no discount; otherwise it is treated as hand-edited.
   */
  private static Long catalogueOf(Row row, Row header) {
    if (row.pricing != null) {
      // Hand-edited and bundle free lines are never moved.
      if (row.pricing.isManual() || row.pricing.bundleFree) return null;
      if (row.pricing.catalogueCents != null) return row.pricing.catalogueCents;
    }
    Long today = catalogueNow(code(row, header));
    if (today == null) return null;
    if (row.pricing == null) {
      Long fromFile = cents(value(row, header, PRICE));
      String discount = value(row, header, DISCOUNT).trim();
      // The row's price must equal today's catalogue to the cent: a row reading 12,50 against 1250
      // cents is moved, while 12,40 is treated as hand-edited and kept.
      if (fromFile == null || fromFile.longValue() != today.longValue()) return null;
      if (!discount.isEmpty() && !"0".equals(discount)) return null;
    }
    return today;
  }

  private static boolean known(Row row) {
    return row.pricing != null && row.pricing.catalogueCents != null;
  }

  static Long catalogueNow(String articleCode) {
    BigDecimal price = TillCatalogue.defaultPrice(articleCode);
    if (price == null) return null;
    // Rounds half up to whole cents, so 12.345 becomes 1235.
    return price.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  // The category map is rebuilt whenever the sifrant store revision changes.
  private static Map<String, Set<String>> categoriesByCode;
  private static int builtForRevision = -1;

  /**
   * The categories an article sits in, read from the touchscreen sifrant. Empty when unknown — a
   * category rule then simply does not apply.
   */
  static synchronized Set<String> categoriesOf(String articleCode) {
    // Rebuilt when the store revision moves; synchronized keeps the map and its revision
    // consistent with each other.
    if (categoriesByCode == null || builtForRevision != TouchscreenSifrantStore.revision()) {
      categoriesByCode = buildCategoryIndex();
      builtForRevision = TouchscreenSifrantStore.revision();
    }
    // A null code looks up "", which add never stores, so it always finds nothing.
    Set<String> hit = categoriesByCode.get(articleCode == null ? "" : articleCode.trim());
    // The set returned belongs to the shared index; callers must not modify it.
    return hit == null ? Collections.emptySet() : hit;
  }

  private static Map<String, Set<String>> buildCategoryIndex() {
    Map<String, Set<String>> map = new HashMap<>();
    TouchscreenSifrant sifrant = TouchscreenSifrantStore.load();
    if (sifrant == null || sifrant.getCategories() == null) return map;
    for (SifrantCategory category : sifrant.getCategories()) {
      if (category == null || category.getTiles() == null) continue;
      for (SifrantTile tile : category.getTiles()) {
        if (tile == null || tile.getCode() == null) continue;
        String article = tile.getCode().trim();
        add(map, article, category.getId());
        // Also index the article under its canonical code.
        add(map, TouchscreenSifrantMerger.canonicalCodeOf(article), category.getId());
      }
    }
    return map;
  }

  private static void add(Map<String, Set<String>> map, String article, String category) {
    if (article == null || article.isEmpty() || category == null) return;
    Set<String> set = map.get(article);
    if (set == null) {
      set = new HashSet<>();
      map.put(article, set);
    }
    set.add(category);
  }

  /** The code of the buyer selected on the order, or null while nobody is selected. */
  static String partnerCode(ITableCursor cursor) {
    try {
      Partner partner = cursor.getPartner();
      // Trimmed so it compares equal to the trimmed codes hasPartner checks against.
      if (partner != null && partner.getSifra() != null) return partner.getSifra().trim();
    } catch (Exception ignored) {
    }
    return null;
  }

  static int indexOf(List<Row> rows, Row row) {
    if (rows == null) return -1;
    // Identity match, searched from the end; the last occurrence of the object wins.
    for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i) == row) return i;
    return -1;
  }

  static String code(Row row, Row header) {
    return value(row, header, SIFRA).trim();
  }

  private static String value(Row row, Row header, String column) {
    try {
      String value = OrderListHelper.GetValue_ByColumnName(row, header, column);
      return value == null ? "" : value;
    } catch (Exception e) {
      return "";
    }
  }

  /** Null-safe: an unparsable price yields null. */
  private static Long cents(String raw) {
    if (raw == null || raw.trim().isEmpty()) return null;
    // Checked first so that an unparsable price yields null.
    if (Money.parseDecimal(raw) == null) return null;
    return Money.parseToCents(raw);
  }

  /** Cents to a comma-decimal string, without a float round-trip. */
  static String format(long cents) {
    // Sign and digits are built separately: -1205 gives "-12,05" and 5 gives "0,05".
    long absolute = Math.abs(cents);
    return (cents < 0 ? "-" : "")
        + (absolute / 100)
        + ","
        + String.format(Locale.ROOT, "%02d", absolute % 100);
  }
}
