/*
 * Stores one string under PREF through the single-key form of GPersistentString, so PREF is both
 * file name and key; Get returns an empty string until Set has run.
 */
package si.valrinia.POS_local.data.persistent;

public class GPersistentTouchscreenSifrant {

    public static final String PREF = "PREF_TOUCHSCREEN_SIFRANT";

    public static synchronized String Get()
    {
        return GPersistentString.Get(PREF);
    }

    public static synchronized void Set(String data)
    {
        GPersistentString.Set(PREF, data);
    }
}
