/*
 * Describes one premise, fixed at construction, and is read field by field by
 * CFurs_BusinessPremise when it writes the BusinessPremise element.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import java.util.Date;
import java.util.List;

/** A business premise as FURS registers it; closingTag "Z" closes it, "" registers it. */
public class SFurs_BusinessPremise {
    private final String taxNumber;
    private final String businessPremiseId;
    private final SFurs_BPIdentifier bpIdentifier;
    /**
     * Written as a date only, without the time of day.
     */
    private final Date validityDate;
    /**
     * Optional: null or blank leaves ClosingTag out of the request.
     */
    private final String closingTag;
    /**
     * Each item becomes one SoftwareSupplier element; the list is iterated, so it must not be
     * null, though it may be empty, and it is kept as given rather than copied.
     */
    private final List<SFurs_SoftwareSupplier> softwareSupplier;
    /**
     * Optional like the closing tag: blank notes are left out.
     */
    private final String specialNotes;

    public SFurs_BusinessPremise(String taxNumber, String businessPremiseId, SFurs_BPIdentifier bpIdentifier,
                                 Date validityDate, String closingTag,
                                 List<SFurs_SoftwareSupplier> softwareSupplier, String specialNotes) {
        this.taxNumber = taxNumber;
        this.businessPremiseId = businessPremiseId;
        this.bpIdentifier = bpIdentifier;
        this.validityDate = validityDate;
        this.closingTag = closingTag;
        this.softwareSupplier = softwareSupplier;
        this.specialNotes = specialNotes;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public String getBusinessPremiseId() {
        return businessPremiseId;
    }

    public SFurs_BPIdentifier getBpIdentifier() {
        return bpIdentifier;
    }

    public Date getValidityDate() {
        return validityDate;
    }

    public String getClosingTag() {
        return closingTag;
    }

    public List<SFurs_SoftwareSupplier> getSoftwareSupplier() {
        return softwareSupplier;
    }

    public String getSpecialNotes() {
        return specialNotes;
    }
}
