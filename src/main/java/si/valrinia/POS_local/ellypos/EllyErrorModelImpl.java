/*
 * Records a failed EllyPOS call in four fields that the setters overwrite one at a time. Only the
 * response body can be read back, through getErrorHttpContent.
 */
package si.valrinia.POS_local.ellypos;

/**
 * The last failed call to the EllyPOS cloud.
 */
public class EllyErrorModelImpl implements EllyErrorModel {

    private int errorCode;
    private String errorDescription;
    private String errorHttpContent;
    /**
     * False until setIsError(true) is called; nothing here derives it from the code or the
     * description.
     */
    private boolean isError;

    @Override
    public void setErrorCode(int value) {
        this.errorCode = value;
    }

    @Override
    public void setErrorDescription(String value) {
        this.errorDescription = value;
    }

    @Override
    public String getErrorHttpContent() {
        return errorHttpContent;
    }

    @Override
    public void setErrorHttpContent(String value) {
        this.errorHttpContent = value;
    }

    @Override
    public void setIsError(boolean value) {
        this.isError = value;
    }
}
