package si.valrinia.POS_local.data.sqlite.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * One article line lifted out of {@code originalOrderList}, placed by the column captions. Quantity may be
 * fractional (2.5), so it is kept as a double while money stays in cents.
 **/
public class ParsedItem {
    public String articleCode;
    public String name;
    public String barcode;
    public String classification;
    public String comment;
    /**
     * The default matches the fallback used when the quantity cell is missing or unparseable.
     */
    public double quantity = 1.0;
    /** The raw discount cell, as written. */
    public String discountRaw;
    /**
     * A percentage: 10 means 10 % off the line.
     */
    public double discountPct;
    public Double taxRate;
    /**
     * Null when the price cell holds no number.
     */
    public Long unitPriceCents;
    public Long lineTotalCents;
    /**
     * Zero-based position among article rows only.
     */
    public int sortOrder;
    public final List<String> values = new ArrayList<>();
}
