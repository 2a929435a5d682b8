/*
 * Holds an authorization token as a scheme plus the token text, with an expiry date. The expiry
 * can be set but not read back, and nothing here checks it.
 */
package si.valrinia.POS_local.ellypos.utils;

import java.util.Date;

/**
 * An authorization token with its scheme (e.g. "Bearer") and expiry.
 */
public class HttpIOToken {
    private String scheme;
    private String token;
    private Date expiresDate;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpiresDate(Date expiresDate) {
        this.expiresDate = expiresDate;
    }
}
