package si.valrinia.POS_local.printing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.data.persistent.PersistentMap;

/**
 * Composes a document with the stored company header and footer.
 */
public class DocumentComposerWrapper {

    public static final String MISSING_HEADER = "Manjka glava računa. Vpišite podatke glave računa!";

    /**
     * @throws IllegalStateException when the header is not filled in.
     */
    public ArrayList<String> compose(List<String> lines) {
        Map<String, String> header = PersistentMap.Get(ADocumentRenderer.PERSIST_INVOICE_HEADER);
        if (header == null || header.isEmpty()) {
            throw new IllegalStateException(MISSING_HEADER);
        }
        try {
            return new DocumentComposer(header, PersistentMap.Get(ADocumentRenderer.PERSIST_INVOICE_FOOTER)).compose(lines);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(MISSING_HEADER);
        }
    }
}
