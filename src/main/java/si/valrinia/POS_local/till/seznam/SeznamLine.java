package si.valrinia.POS_local.till.seznam;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.IOrderList;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillCatalogue;

/**
 * One line of the open order, read back from the order list in a display-ready form: code, name,
 * comment, category, unit, quantity, tax-inclusive unit price, discount and whether the price is
 * custom. Separation rows are kept as separator lines.
 */
public final class SeznamLine {

  public final boolean separation;
  public final int index;
  public final String code;
  public final String name;
  public final String comment;
  public final String category;
  /** Unit of measure, trimmed. */
  public final String unit;
  public final BigDecimal quantity;
  /** Tax-inclusive unit price. */
  public final BigDecimal unitPrice;
  public final int discountPercent;
  // Set when the price differs from the catalogue default and is not a price-list or promotion price.
  public final boolean customPrice;
  /**
   * Where this line's price comes from: "cenik <name>" for a price list, "akcija <name>" for a
   * promotion, blank otherwise.
   */
  public final String priceListName;
  /** Whether both the price and the quantity of the line parse. */
  public final boolean readable;

  private SeznamLine(int index, boolean separation, String code, String name, String comment,
      String category, String unit, BigDecimal quantity, BigDecimal unitPrice, int discountPercent,
      boolean customPrice, String priceListName, boolean readable) {
    this.readable = readable;
    this.priceListName = priceListName;
    this.index = index;
    this.separation = separation;
    this.code = code;
    this.name = name;
    this.comment = comment;
    this.category = category;
    this.unit = unit;
    this.quantity = quantity;
    this.unitPrice = unitPrice;
    this.discountPercent = discountPercent;
    this.customPrice = customPrice;
  }

  public boolean hasDiscount() {
    return discountPercent > 0;
  }

  public boolean hasComment() {
    return comment != null && !comment.trim().isEmpty();
  }

  /** Line total at the unit price, rounded to cents. */
  public BigDecimal lineTotal() {
    return unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
  }

  /** Line total after the discount, rounded to cents (equal to lineTotal with no discount). */
  public BigDecimal discountedTotal() {
    if (!hasDiscount()) return lineTotal();
    BigDecimal factor = BigDecimal.valueOf(100 - discountPercent).divide(BigDecimal.valueOf(100));
    return lineTotal().multiply(factor).setScale(2, RoundingMode.HALF_UP);
  }

  /**
   * Reads the open order from the engine list into display lines, in order, skipping empty rows.
   */
  public static List<SeznamLine> read(IOrderList engine) {
    List<SeznamLine> out = new ArrayList<>();
    if (engine == null) return out;
    List<?> rows = engine.getOrderList();
    Row head = engine.getHeaderRow();
    if (rows == null || head == null) return out;

    for (int i = 0; i < rows.size(); i++) {
      Row row = (Row) rows.get(i);
      if (row == null || row.columns == null || row.columns.isEmpty()) continue;
      String codeHeader = row.columns.get(0).getValue();
      if ("SEPARATION".equals(codeHeader)) {
        out.add(new SeznamLine(i, true, "", "", "", "", "", BigDecimal.ZERO, BigDecimal.ZERO, 0,
            false, "", true));
        continue;
      }
      out.add(article(i, row, head));
    }
    return out;
  }

  private static SeznamLine article(int index, Row row, Row head) {
    String code = value(row, head, "Šifra artikla");
    String name = value(row, head, "Naziv");
    String comment = value(row, head, "Komentar");
    String priceStr = value(row, head, "Cena z davkom");
    String qtyStr = value(row, head, "Količina");
    BigDecimal unitPrice = price(priceStr);
    BigDecimal quantity = number(qtyStr);
    int discount = percent(value(row, head, "Popust"));
    boolean readable = reads(priceStr) && readsNumber(qtyStr);

    // A price-list or promotion price counts as special.
    boolean special = row.pricing != null && (row.pricing.isPriceList() || row.pricing.isPromotion());
    // Flag the line when its price differs from the catalogue default; special prices are never flagged.
    BigDecimal catalogue = TillCatalogue.defaultPrice(code);
    boolean custom = !special && catalogue != null && catalogue.compareTo(unitPrice) != 0;
    boolean hasList = special && row.pricing.priceListName != null;
    String legend = hasList ? (row.pricing.isPromotion() ? "akcija " : "cenik ") + row.pricing.priceListName : "";

    return new SeznamLine(index, false, code, name, comment, TillCatalogue.categoryOf(code), value(row, head, "EM").trim(),
        quantity, unitPrice, discount, custom, legend, readable);
  }

  private static boolean reads(String priceField) {
    try {
      GGlobals.parseItemPrice(priceField);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean readsNumber(String s) {
    try {
      new BigDecimal(s.trim().replace(',', '.'));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static String value(Row row, Row head, String column) {
    try {
      String v = OrderListHelper.GetValue_ByColumnName(row, head, column);
      return v == null ? "" : v;
    } catch (Exception e) {
      return "";
    }
  }

  private static BigDecimal price(String priceField) {
    try {
      return GGlobals.parseItemPrice(priceField);
    } catch (Exception e) {
      return BigDecimal.ZERO;
    }
  }

  private static BigDecimal number(String s) {
    try {
      return new BigDecimal(s.trim().replace(',', '.'));
    } catch (Exception e) {
      return BigDecimal.ONE;
    }
  }

  private static int percent(String s) {
    try {
      return (int) Math.round(Double.parseDouble(s.trim().replace(',', '.')));
    } catch (Exception e) {
      return 0;
    }
  }
}
