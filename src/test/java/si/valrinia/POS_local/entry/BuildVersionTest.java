/*
 * Starts EntryActivity and checks that four places carry BuildConfig.VERSION_NAME: the version
 * text view, the end of the support mail subject, the support details text and the
 * APP_VERSION_NAME meta row. The meta row is read right after the activity starts, so it must be
 * written by then.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.Meta;
import si.valrinia.POS_local.support.SupportDetails;
import si.valrinia.POS_local.support.SupportMail;

/** Each build shows and reports its own version: the start page, the support mail and the database's meta row. */
@RunWith(RobolectricTestRunner.class)
public class BuildVersionTest {

    @Test
    public void theStartPageAndTheReportsCarryThisBuildsVersion() {
        // The permission is granted before the activity is built, so setup runs with it in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();

        assertEquals("Version: " + BuildConfig.VERSION_NAME,
                ((TextView) activity.findViewById(R.id.version_info)).getText().toString());
        // The subject must end with the version after the fixed " - verzija " separator, not just
        // contain it.
        assertTrue(SupportMail.subject().endsWith(" - verzija " + BuildConfig.VERSION_NAME));
        assertTrue(SupportDetails.text(activity).contains(BuildConfig.VERSION_NAME));
        assertEquals(BuildConfig.VERSION_NAME, Meta.get(Database.get(activity).writable(), Meta.APP_VERSION_NAME));
    }
}
