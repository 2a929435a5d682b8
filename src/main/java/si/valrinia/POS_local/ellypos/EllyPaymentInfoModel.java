package si.valrinia.POS_local.ellypos;

/**
 * A payment to start on the terminal; the amount is text with a dot, e.g. "12.50".
 */
public interface EllyPaymentInfoModel {
    String getPaymentIdentifier();
    void setPaymentIdentifier(String value);
    String getTerminalIdentifier();
    void setTerminalIdentifier(String value);
    String getReferenceNumber();
    void setReferenceNumber(String value);
    String getCurrencyCode();
    void setCurrencyCode(String value);
    String getAmount();
    void setAmount(String value);
    int getTimeoutSeconds();
    void setTimeoutSeconds(int value);
}
