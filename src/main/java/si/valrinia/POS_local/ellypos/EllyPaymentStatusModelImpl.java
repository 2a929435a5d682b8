/*
 * Holds the state of a payment in plain fields filled by setters. Through the interface, only the
 * payment identifier, the status and the customer's narrow copy slip can be read back. The four
 * slip texts start as empty strings rather than null, so reading the copy slip before any slip
 * arrives gives "" and a caller can test isEmpty without a null check. All other fields start as
 * null.
 */
package si.valrinia.POS_local.ellypos;

/**
 * The state of a payment; the slip texts are empty until the cloud sends them.
 */
public class EllyPaymentStatusModelImpl implements EllyPaymentStatusModel {

    private String paymentIdentifier;
    private String terminalIdentifier;
    private String referenceNumber;
    private String transactionIdentifier;
    private String currencyCode;
    /**
     * Stored as whatever text is passed in; no set of allowed values is checked here.
     */
    private String status;
    private String failureReason;
    /**
     * Kept as text here, unlike the Date that the request and response bodies use for the same
     * deadline.
     */
    private String mustAcceptBy;
    private String paymentProvider;
    private String cardBrand;
    /**
     * Empty, not null, until a setter runs; passing null to the setter still replaces it with
     * null.
     */
    private String slipOriginalTextNarrow = "";
    private String slipOriginalTextWide = "";
    private String slipCopyTextNarrow = "";
    private String slipCopyTextWide = "";

    @Override
    public String getPaymentIdentifier() {
        return paymentIdentifier;
    }

    @Override
    public void setPaymentIdentifier(String value) {
        this.paymentIdentifier = value;
    }

    @Override
    public void setTerminalIdentifier(String value) {
        this.terminalIdentifier = value;
    }

    @Override
    public void setReferenceNumber(String value) {
        this.referenceNumber = value;
    }

    @Override
    public void setTransactionIdentifier(String value) {
        this.transactionIdentifier = value;
    }

    @Override
    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String value) {
        this.status = value;
    }

    @Override
    public void setFailureReason(String value) {
        this.failureReason = value;
    }

    @Override
    public void setMustAcceptBy(String value) {
        this.mustAcceptBy = value;
    }

    @Override
    public void setPaymentProvider(String value) {
        this.paymentProvider = value;
    }

    @Override
    public void setCardBrand(String value) {
        this.cardBrand = value;
    }

    @Override
    public void setSlipOriginalTextNarrow(String value) {
        this.slipOriginalTextNarrow = value;
    }

    @Override
    public void setSlipOriginalTextWide(String value) {
        this.slipOriginalTextWide = value;
    }

    @Override
    public String getSlipCopyTextNarrow() {
        return slipCopyTextNarrow;
    }

    @Override
    public void setSlipCopyTextNarrow(String value) {
        this.slipCopyTextNarrow = value;
    }

    @Override
    public void setSlipCopyTextWide(String value) {
        this.slipCopyTextWide = value;
    }
}
