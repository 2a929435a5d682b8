package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

/**
 * Local persistence of the business-partner catalogue.
 */
public interface PartnerStore {

    /** @return number of stored partners */
    int count();

    /** @return all stored partners */
    List<PartnerRecord> getAll();

    /**
     * Searches stored partners by the given text.
     *
     * @return at most {@code limit} partners
     */
    List<PartnerRecord> search(String text, int limit);

    /** @return the partner with the given code, or null when there is none */
    PartnerRecord getByCode(String code);

    /** @return the partner with the given id, or null when there is none */
    PartnerRecord getById(long id);

    /** Replaces the stored imported rows with the given ones. */
    void replaceAll(List<PartnerRecord> imported);

    /** @return number of imported rows */
    int countImported();

    /** @return when the catalogue was last imported */
    String getImportedAt();

    /** @return the key of the partner behind this code, or null when there is none */
    Long idOfCode(String code);

    /** Deletes the partner with the given key. */
    void delete(long partnerId);

    /** Removes every imported row. */
    void deleteImported();

    /** @return codes of partners that are skipped on import */
    List<String> suppressedCodes();

    /** Stores a partner and returns its store-assigned key. */
    long insert(PartnerRecord record);

    /** Rewrites the partner identified by {@link PartnerRecord#getId()}. */
    void update(PartnerRecord record);

    /** Removes the local field overrides of the partner with the given key. */
    void clearOverrides(long partnerId);

    /**
     * Lazily holds a single shared store for the process.
     */
    class Factory {

        private static PartnerStore instance;

        /**
         * Synchronized so concurrent first calls create only one store. The store is built from
         * the application context, not from the caller's context.
         */
        public synchronized static PartnerStore getStore(Context context) {
            if (instance == null) {
                instance = new PartnerStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        /**
         * The next getStore() builds a new store. Instances already handed out keep pointing to
         * the old one.
         */
        public synchronized static void resetInstance() {
            instance = null;
        }
    }
}
