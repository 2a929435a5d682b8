/*
 * Carries the details of a payment to start on a terminal as plain mutable fields: identifiers,
 * reference, currency, the amount as text and a timeout. The setters store values as given and the
 * getters return them without parsing, so a malformed amount or currency passes through untouched.
 */
package si.valrinia.POS_local.ellypos;

/**
 * A payment to start on the terminal.
 */
public class EllyPaymentInfoModelImpl implements EllyPaymentInfoModel {

    private String paymentIdentifier;
    private String terminalIdentifier;
    private String referenceNumber;
    private String currencyCode;
    /**
     * Text, not a number, so a decimal form such as "12.50" is kept exactly as written, with no
     * rounding or locale formatting.
     */
    private String amount;
    /**
     * 0 until set; the class puts no range on it.
     */
    private int timeoutSeconds;

    @Override
    public String getPaymentIdentifier() {
        return paymentIdentifier;
    }

    @Override
    public void setPaymentIdentifier(String value) {
        this.paymentIdentifier = value;
    }

    @Override
    public String getTerminalIdentifier() {
        return terminalIdentifier;
    }

    @Override
    public void setTerminalIdentifier(String value) {
        this.terminalIdentifier = value;
    }

    @Override
    public String getReferenceNumber() {
        return referenceNumber;
    }

    @Override
    public void setReferenceNumber(String value) {
        this.referenceNumber = value;
    }

    @Override
    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    @Override
    public String getAmount() {
        return amount;
    }

    @Override
    public void setAmount(String value) {
        this.amount = value;
    }

    @Override
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @Override
    public void setTimeoutSeconds(int value) {
        this.timeoutSeconds = value;
    }
}
