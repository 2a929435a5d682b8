/*
 * Stores the app mode string in its own private SharedPreferences file, under a key that has the
 * same name as the file. Get returns an empty string until Set has run. Set writes synchronously
 * with commit and accepts any string, not only the two constants.
 */
package si.valrinia.POS_local.data.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.POS_local.GGlobals;

public class GPersistentAppMode
{
    public static final String PREF_APP_MODE = "PREF_APP_MODE";

    public static final String VALRINIA = "valrinia";
    public static final String STANDALONE = "standalone";

    public static synchronized String Get()
    {
        SharedPreferences prefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF_APP_MODE, Context.MODE_PRIVATE);
        return prefs.getString(PREF_APP_MODE, "");
    }

    public static synchronized void Set(String mode)
    {
        SharedPreferences prefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF_APP_MODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_APP_MODE, mode);
        editor.commit();
    }
}
