package si.valrinia.POS_local.ellypos;

/**
 * Where and as whom the ECR talks to the EllyPOS cloud.
 */
public interface EllyConfigModel {
    String getBaseUrl();
    void setBaseUrl(String value);
    String getEcrIdentifier();
    void setEcrIdentifier(String value);
    String getEcrSecret();
    void setEcrSecret(String value);
    String getTerminalIdentifier();
    void setTerminalIdentifier(String value);
    int getTimeoutSeconds();
    void setTimeoutSeconds(int value);
}
