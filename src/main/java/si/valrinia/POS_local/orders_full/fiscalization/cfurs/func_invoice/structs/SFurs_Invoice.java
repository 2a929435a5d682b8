/*
 * A plain carrier that CFurs_Invoice.signedRequest reads, turning each getter into one XML
 * element. All fields are final, but the lists are kept by reference, so later changes to a passed
 * list show through the getters.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.util.Date;
import java.util.List;

/** The Invoice element of a FURS invoice request, field for field. */
public class SFurs_Invoice {
    private final String taxNumber;
    /**
     * Written through FursXml.dateTime. The ZOI takes its time from SFurs_ZOI instead and formats
     * it differently.
     */
    private final Date issueDateTime;
    private final String numberingStructure;
    private final SFurs_InvoiceIdentifier invoiceIdentifier;
    /**
     * May be absent, because it is written with addOptional.
     */
    private final String customerVATNumber;
    /**
     * Formatted by FursXml.amount, the same helper that formats the ZOI amount.
     */
    private final double invoiceAmount;
    /**
     * Left out of the request when exactly 0.
     */
    private final double returnsAmount;
    private final double paymentAmount;
    /**
     * Must not be null, because the request builder iterates over it without a check.
     */
    private final List<SFurs_TaxesPerSeller> taxesPerSeller;
    private final String operatorTaxNumber;
    /**
     * Written as the literal true or false.
     */
    private final boolean foreignOperator;
    /**
     * Copied into ProtectedID as given; nothing in this class computes it.
     */
    private final String protectedId;
    private final boolean subsequentSubmit;
    /**
     * May be null; null and an empty list both produce no ReferenceInvoice element.
     */
    private final List<SFurs_ReferenceInvoice> referenceInvoice;
    /**
     * May be absent, because it is written with addOptional.
     */
    private final String specialNotes;

    /**
     * referenceSalesBook is accepted but not stored, so no getter returns it and the request never
     * contains it.
     */
    public SFurs_Invoice(String taxNumber, Date issueDateTime, String numberingStructure,
                         SFurs_InvoiceIdentifier invoiceIdentifier, String customerVATNumber,
                         double invoiceAmount, double returnsAmount, double paymentAmount,
                         List<SFurs_TaxesPerSeller> taxesPerSeller, String operatorTaxNumber,
                         boolean foreignOperator, String protectedId, boolean subsequentSubmit,
                         List<SFurs_ReferenceInvoice> referenceInvoice,
                         Object referenceSalesBook /* sales-book references: this app issues none */,
                         String specialNotes) {
        this.taxNumber = taxNumber;
        this.issueDateTime = issueDateTime;
        this.numberingStructure = numberingStructure;
        this.invoiceIdentifier = invoiceIdentifier;
        this.customerVATNumber = customerVATNumber;
        this.invoiceAmount = invoiceAmount;
        this.returnsAmount = returnsAmount;
        this.paymentAmount = paymentAmount;
        this.taxesPerSeller = taxesPerSeller;
        this.operatorTaxNumber = operatorTaxNumber;
        this.foreignOperator = foreignOperator;
        this.protectedId = protectedId;
        this.subsequentSubmit = subsequentSubmit;
        this.referenceInvoice = referenceInvoice;
        this.specialNotes = specialNotes;
    }

    public String getTaxNumber() { return taxNumber; }
    public Date getIssueDateTime() { return issueDateTime; }
    public String getNumberingStructure() { return numberingStructure; }
    public SFurs_InvoiceIdentifier getInvoiceIdentifier() { return invoiceIdentifier; }
    public String getCustomerVATNumber() { return customerVATNumber; }
    public double getInvoiceAmount() { return invoiceAmount; }
    public double getReturnsAmount() { return returnsAmount; }
    public double getPaymentAmount() { return paymentAmount; }
    public List<SFurs_TaxesPerSeller> getTaxesPerSeller() { return taxesPerSeller; }
    public String getOperatorTaxNumber() { return operatorTaxNumber; }
    public boolean isForeignOperator() { return foreignOperator; }
    public String getProtectedId() { return protectedId; }
    public boolean isSubsequentSubmit() { return subsequentSubmit; }
    public List<SFurs_ReferenceInvoice> getReferenceInvoice() { return referenceInvoice; }
    public String getSpecialNotes() { return specialNotes; }
}
