package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.Map;

/**
 * The header and footer free-text blocks of documents, stored as labelled texts in the main
 * database.
 */
public interface DocumentTextStore {

    /** The header block. */
    String HEADER = "header";

    /** The footer block. */
    String FOOTER = "footer";

    /** Labels, in their stored order, mapped to their texts; empty when none are stored. */
    Map<String, String> get(String kind);

    /** Replaces all labels of this kind, keeping the order of the given map. */
    void save(String kind, Map<String, String> labelsAndTexts);

    /** Resolves the process-wide store for this installation. */
    class Factory {

        private static DocumentTextStore instance;

        public static synchronized DocumentTextStore getStore(Context context) {
            if (instance == null) {
                instance = new DocumentTextStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        /** Forget the process-wide store so the next {@link #getStore} acquires a fresh one. */
        public static synchronized void resetInstance() {
            instance = null;
        }
    }
}
