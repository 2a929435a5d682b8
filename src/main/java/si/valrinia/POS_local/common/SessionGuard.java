package si.valrinia.POS_local.common;

import android.app.Activity;
import android.content.Intent;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.entry.EntryActivity;

/**
 * After the process was restarted the login (operator and fetched code lists)
 * lives only in memory and is gone; such a screen goes back to login.
 */
public class SessionGuard {

    /** Starts the entry screen in a cleared task and finishes {@code activity} when the session is gone. */
    public static boolean redirectToEntryIfSessionMissing(Activity activity) {
        if (GGlobals.vpisaniOperater != null && EntryActivity.fetchAndStoreSifrant != null) return false;
        Intent entry = new Intent(activity, EntryActivity.class);
        entry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(entry);
        activity.finish();
        return true;
    }
}
