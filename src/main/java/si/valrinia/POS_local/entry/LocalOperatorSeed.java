package si.valrinia.POS_local.entry;

import android.content.Context;
import android.util.Log;

import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/**
 * Keeps the operator list from standing empty by adding a local operator.
 */
public final class LocalOperatorSeed {

    private static final String TAG = "LocalOperatorSeed";

    public static final String FIXTURE_USERNAME = "1";
    private static final String FIXTURE_PASSWORD = "1";

    private LocalOperatorSeed() { }

    /**
     * Adds the local operator unless its username is already taken.
     */
    public static void seed(Context context, String licensee) {
        OperatorStore store = OperatorStore.Factory.getStore(context);

        // Any operator already holding the username stops the seed, so repeated calls add no
        // duplicate.
        if (store.usernameTaken(FIXTURE_USERNAME, 0L)) {
            return;
        }

        // licensee must not be null; it is trimmed before storing.
        store.insert(OperatorRecord.local(
                FIXTURE_USERNAME, FIXTURE_PASSWORD, licensee.trim(), true));

        Log.d(TAG, "Seeded the local operator");
    }
}
