/*
 * Keeps two values in a private SharedPreferences file: a flag that an import record exists and
 * the imported string. Set writes both together with a synchronous commit, so RecordExists becomes
 * true even when the imported string is empty.
 */
package si.valrinia.POS_local.data.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.POS_local.GGlobals;

/**
 * Hrani, ali zapis o uvozu obstaja, in shranjeno vrednost uvoza.
 */
public class GPersistentProvisioning
{
    public static final String PREF_PROVISIONING = "PREF_PROVISIONING";

    private static final String KEY_RECORD = "record";
    private static final String KEY_IMPORTED = "imported";

    private static SharedPreferences prefs()
    {
        return GGlobals.APPLICATION_CONTEXT
                .getSharedPreferences(PREF_PROVISIONING, Context.MODE_PRIVATE);
    }

    public static synchronized boolean RecordExists()
    {
        // Only the presence of the key is tested, never its boolean value.
        return prefs().contains(KEY_RECORD);
    }

    public static synchronized String GetImported()
    {
        return prefs().getString(KEY_IMPORTED, "");
    }

    public static synchronized void Set(String imported)
    {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean(KEY_RECORD, true);
        editor.putString(KEY_IMPORTED, imported);
        editor.commit();
    }
}
