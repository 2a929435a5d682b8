package si.valrinia.POS_local.ellypos;

/** Pure helpers for recognising an in-flight Elly payment. */
public final class StalePayment {
    private StalePayment() {}

    /** True for elly statuses that mean a payment is still open/in-flight. */
    public static boolean isOpen(String status) {
        if (status == null) return false;
        String s = status.trim().toUpperCase();
        // CANCEL_REQUESTED counts as open, so every status that passes isCancelRequested also
        // passes isOpen.
        return s.equals("ACCEPTED") || s.equals("PENDING") || s.equals("IN_PROGRESS")
                || s.equals("CANCEL_REQUESTED");
    }

    /** True when a cancellation has been requested and is awaiting cancellation. */
    public static boolean isCancelRequested(String status) {
        // Null returns false; whitespace and letter case are ignored, as in isOpen.
        return status != null && status.trim().equalsIgnoreCase("CANCEL_REQUESTED");
    }
}
