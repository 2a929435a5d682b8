package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;

/**
 * Persists the touchscreen category layout ({@link TouchscreenSifrant}).
 *
 * <p>A store that has never been {@link #save saved} {@link #load loads}
 * {@code null}.</p>
 */
public interface CategoryStore {

    /**
     * The persisted layout, or {@code null} when none has ever been saved
     * (or the last one was {@link #clear cleared}).
     */
    TouchscreenSifrant load();

    /** Replaces the persisted layout with {@code sifrant} (all-or-nothing). */
    void save(TouchscreenSifrant sifrant);

    /** Removes the persisted layout, so the next {@link #load} returns null. */
    void clear();

    /** Process-wide store handle. */
    class Factory {

        /**
         * Shared by every caller of getStore until resetInstance is called.
         */
        private static CategoryStore instance;

        /** Lazily creates and returns the shared store instance. */
        public static synchronized CategoryStore getStore(Context context) {
            if (instance == null) {
                // The application context is kept, so the shared store does not hold on to an
                // activity.
                instance = new CategoryStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        /** Forgets the shared instance so the next call rebuilds it. */
        public static synchronized void resetInstance() {
            // Callers that still hold the old instance keep using it.
            instance = null;
        }
    }
}
