package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

/**
 * Persistent history of the fiscal data registered with FURS —
 * registrations and closures. Implemented by
 * {@link PremiseRegistrationStoreSql}.
 */
public interface PremiseRegistrationStore {

    /**
     * Every row, registrations and closures together, oldest first by id.
     */
    List<PremiseRegistration> history();

    /** The latest non-closure registration (the current premises), or null. */
    PremiseRegistration latest();

    /** The most recent closure, or null if there is none. */
    PremiseRegistration latestClosure();

    /** Appends a registration or closure row. */
    long record(PremiseRegistration registration);

    class Factory {
        private static PremiseRegistrationStore instance;

        /**
         * One shared store per process. It keeps the application context so no short-lived context
         * is held.
         */
        public static synchronized PremiseRegistrationStore getStore(Context context) {
            if (instance == null) {
                instance = new PremiseRegistrationStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        /**
         * The next getStore() call builds a fresh store.
         */
        public static synchronized void resetInstance() {
            instance = null;
        }
    }
}
