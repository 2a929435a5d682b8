package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

import si.valrinia.POS_local.pricing.PriceList;

/**
 * Persistent storage of price lists. {@link Factory} hides the SQLite
 * implementation.
 */
public interface PriceListStore {

    /** Replaces the entire local price-list set with the given one. */
    void replaceAll(List<PriceList> lists);

    /** Loads all price lists with their items, bundles and partner links. */
    List<PriceList> loadAll();

    /**
     * Same single shared instance as the other stores; resetInstance() makes the next getStore()
     * build a new one.
     */
    class Factory {
        private static PriceListStore instance;

        public static synchronized PriceListStore getStore(Context context) {
            if (instance == null) {
                instance = new PriceListStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        public static synchronized void resetInstance() {
            instance = null;
        }
    }
}
