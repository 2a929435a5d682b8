/*
 * Reads and writes strings in private SharedPreferences files named by the caller, returning an
 * empty string for anything never written. The one-argument forms also use the file name as the
 * key. So Get(PREF) sees only what Set(PREF, value) wrote, not values stored under other keys by
 * the three-argument forms.
 */
package si.valrinia.POS_local.data.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.POS_local.GGlobals;

public class GPersistentString
{
    private static final String PREF_APPLICATION_MODE = "PREF_APPLICATION_MODE";

    public static synchronized String Get(String PREF)
    {
        SharedPreferences prefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return prefs.getString(PREF, "");
    }

    public static synchronized void Set(String PREF, String value)
    {
        SharedPreferences.Editor editor = GGlobals.APPLICATION_CONTEXT
                .getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        editor.putString(PREF, value);
        // apply saves in the background, so the value can be read in this process at once but may
        // reach disk later.
        editor.apply();
    }

    public static synchronized String Get(String PREF, String KEY)
    {
        SharedPreferences prefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return prefs.getString(KEY, "");
    }

    public static synchronized void Set(String PREF, String KEY, String value)
    {
        SharedPreferences.Editor editor = GGlobals.APPLICATION_CONTEXT
                .getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        editor.putString(KEY, value);
        editor.apply();
    }

}
