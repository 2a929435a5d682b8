/*
 * Takes the certificate password from a .p12 file name: the text between the last underscore and
 * the extension.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

/**
 * Extracts certificate password from the certificate file name.
 * Expects names like "podjetje_geslo.p12".
 */
public final class CertificateFilename {

    private static final String EXTENSION = ".p12";

    private CertificateFilename() {
    }

    /**
     * Example: "certs/acme_abc_123.P12" has the base name "acme_abc_123.P12", the extension starts
     * at 12 and the last underscore is at 8, so the password is "123"; a password therefore cannot
     * contain an underscore.
     */
    public static String password(String fileName) throws Exception {
        if (fileName == null) {
            throw new Exception("Ime datoteke s certifikatom manjka.");
        }
        String name = basename(fileName);
        // The match ignores case and uses the last ".p12" anywhere in the name, so "a_b.p12.bak"
        // still yields "b".
        int extensionStart = name.toLowerCase().lastIndexOf(EXTENSION);
        if (extensionStart < 0) {
            throw new Exception("Datoteka \"" + name + "\" ni certifikat .p12.");
        }
        // Searches only before the extension; an underscore right before ".p12" yields an empty
        // password.
        int separator = name.lastIndexOf('_', extensionStart);
        if (separator < 0) {
            throw new Exception("Certifikat \"" + name
                    + "\" nima gesla v imenu datoteke. Pričakovano je ime oblike "
                    + "podjetje_geslo.p12.");
        }
        return name.substring(separator + 1, extensionStart);
    }

    private static String basename(String path) {
        // Handles both forward-slash and backslash separators.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }
}
