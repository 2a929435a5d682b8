package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

/**
 * The storage abstraction over the local articles. The implementation is {@link ArticleStoreSql},
 * obtained through {@link Factory}.
 */
public interface ArticleStore {

    /** Replaces the stored articles with the given catalogue. */
    void replaceAll(ArticleCatalogue articles);

    /** Imports the given article lists into the store. */
    void importArticles(List<ArticleRecord> newRecords, List<ArticleRecord> updates);

    /** @return the number of articles stored. */
    int count();

    /** @return the number of imported articles stored. */
    int countImported();

    /** @return the {@code id} of the inserted row. */
    long insert(ArticleRecord article);

    /** Updates the stored row whose {@code id} matches. */
    void update(ArticleRecord article);

    /** Deletes the stored row with the given {@code id}. */
    void delete(long id);

    /** Deletes the imported articles. */
    void deleteImported();

    /** Clears the overridden fields of the row with the given {@code id}. */
    void clearOverrides(long id);

    /**
     * Searches the stored articles for {@code text}.
     *
     * @param text   the filter.
     * @param limit  page size.
     * @param offset page start.
     * @return one page of articles.
     */
    List<ArticleRecord> search(String text, int limit, int offset);

    /** @return every stored article. */
    List<ArticleRecord> getAll();

    /** @return the stored article with the given code. */
    ArticleRecord getByCode(String code);

    /** @return the stored article with the given barcode. */
    ArticleRecord getByBarcode(String barcode);

    /** Fetches the stored article with the given {@code id}. */
    ArticleRecord getById(long id);

    /** Deletes every stored article. */
    void deleteAll();

    /** @return the distinct tax rates of the stored articles. */
    List<String> distinctTaxRates();

    /** @return the distinct units of the stored articles. */
    List<String> distinctUnits();

    /** @return when the articles were last imported. */
    String getImportedAt();

    /** @return the codes that are suppressed. */
    List<String> suppressedCodes();

    /**
     * Holds one shared store for the whole process.
     */
    class Factory {
        private static ArticleStore instance;

        /**
         * Synchronized so two first calls cannot create two stores. Using the application context
         * keeps the store from holding on to an Activity.
         */
        public static synchronized ArticleStore getStore(Context context) {
            if (instance == null) {
                instance = new ArticleStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        /**
         * Only the reference is dropped. The next getStore builds a new store, while callers
         * holding the old one keep using it.
         */
        public static synchronized void resetInstance() {
            instance = null;
        }
    }
}
