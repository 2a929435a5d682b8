package si.valrinia.POS_local.entry;

/**
 * Decides which licence document this copy may run on.
 *
 * A usable licence from the server comes first; otherwise the copy stored on the device is
 * used. With neither, the outcome tells whether the server answered without a licence or
 * could not be reached.
 */
public final class LicencePolicy {

    /** Where the licence to go by comes from, or why there is none. */
    public enum Outcome {
        /** The server answered, and answered with a document. Worth keeping. */
        FROM_SERVER,
        /** No usable licence came from the server; the copy stored on the device is used. */
        FROM_CACHE,
        /** The server answered that there is no licence, and there is none on the device either. */
        NOT_ISSUED,
        /** No answer could be had and there is no licence on the device. */
        UNREACHABLE
    }

    private LicencePolicy() { }

    /**
     * @param downloaded what {@code DownloadFile} returned; an empty string when the server
     *                   answered that there is no file, {@code null} when no answer came at all
     * @param cached     the licence stored on the device, or {@code null}
     */
    public static Decision decide(String downloaded, String cached) {
        // A usable server licence wins even when one is stored; whitespace only counts as no
        // document.
        if (isUsable(downloaded)) {
            return new Decision(Outcome.FROM_SERVER, downloaded.trim());
        }
        if (isUsable(cached)) {
            return new Decision(Outcome.FROM_CACHE, cached.trim());
        }
        // With neither usable, only a null download means unreachable; an empty or blank one means
        // the server answered without a licence.
        return new Decision(
                downloaded == null ? Outcome.UNREACHABLE : Outcome.NOT_ISSUED,
                "");
    }

    private static boolean isUsable(String document) {
        return document != null && !document.trim().isEmpty();
    }

    public static final class Decision {

        public final Outcome outcome;

        /** The document to go by, or empty where there is none. */
        public final String licence;

        /**
         * A refusal outcome always carries an empty licence.
         */
        private Decision(Outcome outcome, String licence) {
            this.outcome = outcome;
            this.licence = licence;
        }

        public boolean isRefusal() {
            return outcome == Outcome.NOT_ISSUED || outcome == Outcome.UNREACHABLE;
        }
    }
}
