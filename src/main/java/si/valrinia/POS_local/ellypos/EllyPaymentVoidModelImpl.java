/*
 * Describes a void as two identifiers and a timeout. paymentIdentifier names the void itself and
 * paymentIdentifierOriginal names the earlier payment it voids, so mixing the two up points the
 * void at the wrong payment.
 */
package si.valrinia.POS_local.ellypos;

/**
 * A void of an earlier payment.
 */
public class EllyPaymentVoidModelImpl implements EllyPaymentVoidModel {

    private String paymentIdentifier;
    private String paymentIdentifierOriginal;
    /**
     * 0 until set; no range is enforced.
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
    public String getPaymentIdentifierOriginal() {
        return paymentIdentifierOriginal;
    }

    @Override
    public void setPaymentIdentifierOriginal(String value) {
        this.paymentIdentifierOriginal = value;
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
