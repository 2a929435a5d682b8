/*
 * Holds the ErrorCode and ErrorMessage texts read from a FURS answer; readError builds one when at
 * least one is present, so the other may be null.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

/** The Error element of a FURS response. */
public class SFurs_Error {
    private final String error_code;
    private final String error_message;

    public SFurs_Error(String error_code, String error_message) {
        this.error_code = error_code;
        this.error_message = error_message;
    }

    public String getError_code() {
        return error_code;
    }

    public String getError_message() {
        return error_message;
    }
}
