/*
 * Collects the outcome of one HTTP call: either the status code, status line and body, or, when
 * the exception flag is set, the error that prevented a response. The flag, the exception object
 * and its message each have their own setter, and setting one does not set the others. toString
 * chooses its form from the flag alone.
 */
package si.valrinia.POS_local.ellypos.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer to one request, or, with the exception flag set, why there is none.
 */
public class HttpIOResponse {
    private String url;
    private int statusCode;
    private String statusLine;
    /**
     * Set separately from statusCode; nothing here derives it from the code.
     */
    private boolean success;
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private String contentString;
    /**
     * Stored as given; no getter exposes it.
     */
    private byte[] contentByteArray;
    private boolean exception;
    private Exception exceptionObject;
    private String exceptionMessage;

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Replaces any earlier list under the same name, unlike HttpIORequest.addHeader, which
     * appends.
     */
    public void addHeader(String name, List<String> values) {
        headers.put(name, values);
    }

    public String getContentString() {
        return contentString;
    }

    public void setContentString(String contentString) {
        this.contentString = contentString;
    }

    public void setContentByteArray(byte[] contentByteArray) {
        this.contentByteArray = contentByteArray;
    }

    public boolean isException() {
        return exception;
    }

    public void setException(boolean exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exceptionObject;
    }

    /**
     * Overload of setException(boolean) that stores only the cause and leaves the exception flag
     * as it was.
     */
    public void setException(Exception exception) {
        this.exceptionObject = exception;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    @Override
    public String toString() {
        // With the flag set this gives "<url> failed: <message>", otherwise for example "<url> ->
        // 404 Not Found". When the flag is false, any stored exception is not shown.
        return exception
                ? url + " failed: " + exceptionMessage
                : url + " -> " + statusCode + " " + statusLine;
    }
}
