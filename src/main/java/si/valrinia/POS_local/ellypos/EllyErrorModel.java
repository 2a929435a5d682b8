package si.valrinia.POS_local.ellypos;

/**
 * The last failed call: status code (0 without a response), description and the body the cloud sent.
 */
public interface EllyErrorModel {
    void setErrorCode(int value);
    void setErrorDescription(String value);
    String getErrorHttpContent();
    void setErrorHttpContent(String value);
    void setIsError(boolean value);
}
