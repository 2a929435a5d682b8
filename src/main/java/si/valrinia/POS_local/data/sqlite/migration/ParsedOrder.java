package si.valrinia.POS_local.data.sqlite.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the blob offers for one order. Fields the blob lacks stay {@code null}; the warning list
 * names the problems met while reading it.
 **/
public class ParsedOrder {
    public Integer id;
    public String invoiceNumber;
    public String date;
    /** Total in cents, parsed from the blob's total string. */
    public Long totalCents;
    public String currency;
    public Boolean exported;
    // --- Storno & fiscal scalars --------------------------------------------------------------------------------
    public Boolean isStorno;
    public Boolean isStornoed;
    public String stornoOfInvoiceNumber;
    public String businessPremiseId;
    public String electronicDeviceId;
    public String zoi;
    public String eor;
    public String qrCode;
    public String issuerTaxNumber;
    public String issuerUsername;
    public String comment;
    public String introText;
    public String paymentMethod;
    public String ellySlip;
    public Boolean isSi;
    public Integer copyNumber;
    public String buyerCode;
    public String buyerTaxNumber;
    public String contentRaw;
    // --- FURS XML files -----------------------------------------------------------------------------------------
    public String fursRequestB64;
    public String fursResponseB64;
    public final List<ParsedItem> items = new ArrayList<>();
    public ParsedPartner partner;
    /**
     * Entries are appended in the order the problems are met, scalars before items.
     */
    public final List<String> warnings = new ArrayList<>();
    public void warn(String message) { warnings.add(message); }
}
