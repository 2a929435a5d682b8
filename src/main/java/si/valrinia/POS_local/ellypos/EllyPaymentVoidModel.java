package si.valrinia.POS_local.ellypos;

/**
 * A void: its own identifier and the identifier of the payment it voids.
 */
public interface EllyPaymentVoidModel {
    String getPaymentIdentifier();
    void setPaymentIdentifier(String value);
    String getPaymentIdentifierOriginal();
    void setPaymentIdentifierOriginal(String value);
    int getTimeoutSeconds();
    void setTimeoutSeconds(int value);
}
