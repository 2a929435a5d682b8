package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;

/** Reads the Valrinia state file through the data accessor. A missing file or a
 *  missing accessor is not an error: {@code read()} returns null and there is
 *  nothing to reconcile. */
public final class ValriniaStateReader {

    /**
     * Path of the state file, read through the data accessor.
     */
    public static final String PATH = "/mize.json";

    private ValriniaStateReader() {
    }

    /** Current state, or null if the file is not there, not readable, or not a
     *  state file. Never throws. */
    public static MizaState read() {
        IDataAccessor accessor = DataAccessorSingleton.getInstance();
        if (accessor == null) {
            Log.d(ValriniaSync.TAG, "no data accessor, state not read");
            return null;
        }
        String json;
        try {
            json = accessor.DownloadFile(PATH);
        } catch (Exception e) { // no state file yet, or no access
            Log.d(ValriniaSync.TAG, "state not available: " + message(e));
            return null;
        }
        // A blank download counts as no state, the same as a missing file. Only non-blank text
        // reaches the parser.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            MizaState state = GsonProvider.get().fromJson(json, MizaState.class);
            if (state != null) {
                Log.d(ValriniaSync.TAG, "state read: " + state.openTableNumbers().size()
                        + " open mize, read at " + state.readAt);
            }
            return state;
        } catch (Exception e) {
            Log.w(ValriniaSync.TAG, "state could not be parsed", e);
            return null;
        }
    }

    /**
     * Some exceptions carry no message, and the class name keeps the log line readable.
     */
    private static String message(Exception e) {
        String message = e.getMessage();
        return message == null ? e.getClass().getSimpleName() : message;
    }
}
