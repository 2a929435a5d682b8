package si.valrinia.POS_local.ellypos;

/**
 * The state of a payment as the cloud reports it, with the slip texts once it is paid.
 */
public interface EllyPaymentStatusModel {
    String getPaymentIdentifier();
    void setPaymentIdentifier(String value);
    void setTerminalIdentifier(String value);
    void setReferenceNumber(String value);
    void setTransactionIdentifier(String value);
    void setCurrencyCode(String value);
    String getStatus();
    void setStatus(String value);
    void setFailureReason(String value);
    void setMustAcceptBy(String value);
    void setPaymentProvider(String value);
    void setCardBrand(String value);
    void setSlipOriginalTextNarrow(String value);
    void setSlipOriginalTextWide(String value);
    String getSlipCopyTextNarrow();
    void setSlipCopyTextNarrow(String value);
    void setSlipCopyTextWide(String value);
}
