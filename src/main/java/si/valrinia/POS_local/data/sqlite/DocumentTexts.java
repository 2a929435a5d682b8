package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.Map;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;

/**
 * Access to the invoice header/footer free-text blocks by preference key, keeping the
 * persistent preference maps and the database store in step.
 */
public final class DocumentTexts {

    private DocumentTexts() {
    }

    /** @return the store kind of a persistent-map preference key. */
    public static String kindOf(String preferenceKey) {
        return "persistInvoiceFooterContent".equals(preferenceKey)
                ? DocumentTextStore.FOOTER : DocumentTextStore.HEADER;
    }

    /** Writes the contents of a preference key into the database store; failures are ignored. */
    public static void mirror(Context context, String preferenceKey, Map<String, String> contents) {
        try {
            DocumentTextStore.Factory.getStore(context).save(kindOf(preferenceKey), contents);
        } catch (Exception ignored) {
        }
    }

    /**
     * Brings the preference maps and the database store in step for both kinds: an empty side
     * takes the contents of the other, and neither side is ever overwritten.
     */
    public static void sync(Context context) {
        for (String kind : new String[] {DocumentTextStore.HEADER, DocumentTextStore.FOOTER}) {
            adopt(context, kind);
            seed(context, kind);
        }
    }

    /** Copies the stored texts into the preference map when the preference is empty. */
    private static void adopt(Context context, String kind) {
        try {
            String key = preferenceKey(kind);
            if (GPersistentString.Get(key).isEmpty()) {
                DocumentTextStore store = DocumentTextStore.Factory.getStore(context);
                Map<String, String> stored = store.get(kind);
                if (!stored.isEmpty()) {
                    PersistentMap.Set(key, stored);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Copies the preference map into the database store when the store holds nothing. */
    private static void seed(Context context, String kind) {
        try {
            String key = preferenceKey(kind);
            Map<String, String> fallback = PersistentMap.Get(key);
            if (fallback == null || fallback.isEmpty()) {
                return;
            }
            DocumentTextStore store = DocumentTextStore.Factory.getStore(context);
            if (store.get(kind).isEmpty()) {
                store.save(kind, fallback);
            }
        } catch (Exception ignored) {
        }
    }

    /** @return the preference key of a store kind. */
    public static String preferenceKey(String kind) {
        return DocumentTextStore.FOOTER.equals(kind)
                ? "persistInvoiceFooterContent" : "persistInvoiceHeaderContent";
    }

}
