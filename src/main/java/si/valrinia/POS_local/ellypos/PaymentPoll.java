package si.valrinia.POS_local.ellypos;

/** Pure status/timing predicates for polling an Elly payment. */
public final class PaymentPoll {
    /** Extra buffer on top of the server deadline. */
    static final long GRACE_MILLIS = 30_000L;
    /** Lower bound for the total polling timeout. */
    static final long MINIMUM_TIMEOUT_MILLIS = 60_000L;

    private PaymentPoll() {}

    /** True only when the payment is confirmed successful. */
    public static boolean succeeded(String status) {
        // Null returns false; surrounding whitespace and letter case are ignored.
        return status != null && status.trim().equalsIgnoreCase("SUCCESS");
    }

    /** True only when the payment reached a definitive failed/terminal state. */
    public static boolean failed(String status) {
        if (status == null) return false;
        String s = status.trim().toUpperCase();
        // Both CANCELLED and CANCELED are accepted. Any status in neither this list nor SUCCESS
        // means the payment is not yet decided.
        return s.equals("FAILURE") || s.equals("DECLINED") || s.equals("CANCELLED")
                || s.equals("CANCELED") || s.equals("EXPIRED") || s.equals("TIMEOUT");
    }

    /** Total polling timeout (ms): max(server seconds*1000 + grace, minimum). */
    public static long timeoutMillis(int serverTimeoutSeconds) {
        // Negative input counts as 0, and 1000L keeps the product in long range. For example, 10 s
        // gives max(60,000, 40,000) = 60,000 ms, while 90 s gives 120,000 ms.
        return Math.max(MINIMUM_TIMEOUT_MILLIS,
                Math.max(0, serverTimeoutSeconds) * 1000L + GRACE_MILLIS);
    }
}
