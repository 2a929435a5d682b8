/*
 * Holds the settings for reaching the EllyPOS cloud in plain fields. The setters overwrite them
 * and the getters return them unchanged, with no checks or defaults beyond Java's: the strings
 * start as null and the timeout starts at 0 until it is set.
 */
package si.valrinia.POS_local.ellypos;

/**
 * EllyPOS connection settings.
 */
public class EllyConfigModelImpl implements EllyConfigModel {

    private String baseUrl;
    private String ecrIdentifier;
    /**
     * Kept in memory exactly as passed in, and getEcrSecret returns it as it is.
     */
    private String ecrSecret;
    private String terminalIdentifier;
    /**
     * Whole seconds, 0 until set; nothing here rejects a zero or negative value.
     */
    private int timeoutSeconds;

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void setBaseUrl(String value) {
        this.baseUrl = value;
    }

    @Override
    public String getEcrIdentifier() {
        return ecrIdentifier;
    }

    @Override
    public void setEcrIdentifier(String value) {
        this.ecrIdentifier = value;
    }

    @Override
    public String getEcrSecret() {
        return ecrSecret;
    }

    @Override
    public void setEcrSecret(String value) {
        this.ecrSecret = value;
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
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @Override
    public void setTimeoutSeconds(int value) {
        this.timeoutSeconds = value;
    }
}
