package si.valrinia.POS_local.data.persistent;

/**
 * The touchscreen layout as downloaded from the server, raw JSON.
 */
public class GPersistentTouchscreen {

    public static final String PREF = "PREF_TOUCHSCREEN";

    public static synchronized String Get()
    {
        // Returns an empty string until data has been stored.
        return GPersistentString.Get(PREF);
    }

    public static synchronized void Set(String data)
    {
        GPersistentString.Set(PREF, data);
    }
}
