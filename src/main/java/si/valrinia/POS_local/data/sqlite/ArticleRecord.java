package si.valrinia.POS_local.data.sqlite;

import java.io.Serializable;

/**
 * Storage-layer model for one catalogue article.
 * <p>
 * A plain data holder. {@code price} is kept as text in the Šifrant format ({@code 1.234,56}).
 * {@code overriddenFields} names the fields whose local values are kept over imported ones (see
 * {@link OverriddenFields}). {@code origin} tells whether the row was imported
 * ({@link #ORIGIN_VALRINIA}) or added locally ({@link #ORIGIN_LOCAL}).
 */
public class ArticleRecord implements Serializable {

    /**
     * The id field starts at 0, so a record not yet stored reads as NO_ID.
     */
    public static final long NO_ID = 0L;

    /**
     * These names are the tokens held in overriddenFields and checked by ArticleMerge. Renaming
     * one changes how already stored override text is read.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_TAX_RATE = "tax_rate";
    public static final String FIELD_RAZVRSTITEV = "razvrstitev";
    public static final String FIELD_UNIT = "unit";

    /** An article imported from the Šifrant artiklov. */
    public static final String ORIGIN_VALRINIA = "valrinia";
    /** An article added locally. */
    public static final String ORIGIN_LOCAL = "local";

    private long id;
    private int ord;            // report order
    private String code;        // Šifra artikla
    private String name;        // Naziv
    private String price;       // Cena (Šifrant price format)
    private boolean hasPrice;   // whether this article carries a price
    private String barcode;     // Barkoda
    private String taxRate;     // Davek
    private String razvrstitev; // Razvrstitev
    private String unit;        // Enota mere
    /**
     * A new record counts as imported until its origin is set to ORIGIN_LOCAL.
     */
    private String origin = ORIGIN_VALRINIA;
    private String overriddenFields = "";

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public int getOrd() { return ord; }
    public void setOrd(int ord) { this.ord = ord; }

    /**
     * Text getters turn null into "", so callers can compare with equals directly. Setters store
     * null as given.
     */
    public String getCode() { return code == null ? "" : code; }
    public void setCode(String code) { this.code = code; }

    public String getName() { return name == null ? "" : name; }
    public void setName(String name) { this.name = name; }

    public String getPrice() { return price == null ? "" : price; }
    public void setPrice(String price) { this.price = price; }

    public String getBarcode() { return barcode == null ? "" : barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }

    public String getTaxRate() { return taxRate == null ? "" : taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }

    public String getRazvrstitev() { return razvrstitev == null ? "" : razvrstitev; }
    public void setRazvrstitev(String razvrstitev) { this.razvrstitev = razvrstitev; }

    public String getUnit() { return unit == null ? "" : unit; }
    public void setUnit(String unit) { this.unit = unit; }

    /**
     * hasPrice is set on its own rather than derived from price, so the two agree only if callers
     * keep them in step.
     */
    public boolean getHasPrice() { return hasPrice; }
    public void setHasPrice(boolean hasPrice) { this.hasPrice = hasPrice; }

    /**
     * A null origin also reads as imported.
     */
    public String getOrigin() { return origin == null ? ORIGIN_VALRINIA : origin; }
    public void setOrigin(String origin) { this.origin = origin; }

    /** Whether the origin is {@value #ORIGIN_LOCAL}. */
    public boolean isLocal() { return ORIGIN_LOCAL.equals(getOrigin()); }

    /** The raw overridden-fields text, {@code ""} when none. */
    public String getOverriddenFields() { return overriddenFields == null ? "" : overriddenFields; }
    public void setOverriddenFields(String overriddenFields) { this.overriddenFields = overriddenFields; }

    /** Whether any field is marked as overridden. */
    public boolean isOverridden() { return !getOverriddenFields().isEmpty(); }
}
