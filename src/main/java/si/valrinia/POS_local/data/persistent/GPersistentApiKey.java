package si.valrinia.POS_local.data.persistent;

/**
 * The credential of the data store account, "taxNumber_password".
 */
public class GPersistentApiKey {

    public static final String PREF = "PREF_API_KEY";

    public static synchronized String Get()
    {
        // Returns an empty string until a key has been stored.
        return GPersistentString.Get(PREF);
    }

    public static synchronized void Set(String apiKey)
    {
        GPersistentString.Set(PREF, apiKey);
    }
}
