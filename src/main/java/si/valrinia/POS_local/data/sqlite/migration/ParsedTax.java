package si.valrinia.POS_local.data.sqlite.migration;

/**
 * A tax line from the FURS request XML. One invoice may carry several, one per tax element.
 */
public class ParsedTax {
    /**
     * Always one of the TAX_KINDS values, set by FursXmlReader.
     */
    public String kind;          // VAT | FlatRate | Other
    /**
     * Null when the element has no parseable TaxRate.
     */
    public Double rate;
    public Long taxableCents;
    public Long taxCents;

    public ParsedTax(String kind) { this.kind = kind; }
}
