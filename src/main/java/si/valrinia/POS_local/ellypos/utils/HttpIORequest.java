/*
 * Describes one outgoing HTTP call as mutable settings: a URL, an optional body, an authorization
 * scheme and token kept apart, three flags for how the answer is read, and a header map. Values
 * are stored as given, and nothing here combines or validates them. The flags are independent, so
 * several can be true at once.
 */
package si.valrinia.POS_local.ellypos.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request of an HttpIOClient: a URL relative to the base URL, an optional JSON body, the
 * authorization, extra headers and how the answer is to be read.
 */
public class HttpIORequest {
    private String url;
    private String body;
    /**
     * The scheme and the token are kept apart, for example "Bearer" and the token text, matching
     * the two fields of HttpIOToken.
     */
    private String authScheme;
    private String authToken;
    private boolean readAsString;
    private boolean readAsByteArray;
    private boolean jsonDeserialize;
    /**
     * Final and insertion-ordered, so headers keep the order in which they were added. getHeaders
     * returns this same live map, so changes made through it change the request.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAuthScheme() {
        return authScheme;
    }

    public void setAuthScheme(String authScheme) {
        this.authScheme = authScheme;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isReadAsString() {
        return readAsString;
    }

    public void setReadAsString(boolean readAsString) {
        this.readAsString = readAsString;
    }

    public boolean isReadAsByteArray() {
        return readAsByteArray;
    }

    public void setReadAsByteArray(boolean readAsByteArray) {
        this.readAsByteArray = readAsByteArray;
    }

    public boolean isJsonDeserialize() {
        return jsonDeserialize;
    }

    public void setJsonDeserialize(boolean jsonDeserialize) {
        this.jsonDeserialize = jsonDeserialize;
    }

    public void addHeader(String name, String value) {
        // Keeps several values per name: adding "Accept" twice gives one entry with a two-value
        // list instead of replacing the first value.
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
