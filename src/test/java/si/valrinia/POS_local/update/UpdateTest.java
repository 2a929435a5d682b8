/*
 * Runs the update flow against a local HTTPS server that serves the version manifest at the path
 * of UPDATE_URL and the package at the path of UPDATE_APK_URL. The tests cover three manual
 * checks: one that downloads a newer version and opens the installer, one that stops before
 * downloading when install permission is missing, and one that reports the current version. They
 * also check the messages for refused manifests and the field-by-field version comparison. Process
 * state is reset before each test, and the server is stopped after it.
 */
package si.valrinia.POS_local.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.TestSupport.dialogMessage;
import static si.valrinia.POS_local.TestSupport.waitFor;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.BuildConfig;

/** The application update against the updates.example stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's TLS reads the stand-in's trust store
public class UpdateTest {
    private UpdateServer server;
    /**
     * A plain AppCompatActivity is enough to host the update dialogs and to receive the installer
     * intent.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // Process state is reset before the server starts so that nothing from an earlier test
        // leaks in.
        TestSupport.forgetProcessState();
        server = UpdateServer.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The manifest maps such keys to versions, and only this build's key is read. Other entries,
     * like "Other", are ignored.
     */
    private static final String KEY = BuildConfig.UPDATE_VERSION_KEY;

    private void publish(String versions) {
        // Only the URL's path matters, since the server answers at that path. Passing null
        // publishes nothing there, and a later fetch then gets a 404.
        server.put(URI.create(BuildConfig.UPDATE_URL).getPath(), versions == null ? null : versions.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void manualCheckDownloadsNewerVersionAndOpensTheInstaller() throws Exception {
        // The bytes need not form a real package, because only the download and the installer
        // intent are checked.
        byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
        // 2.0.10 is newer than 2.0.7, the version the current-version test treats as current, even
        // though 10 sorts before 7 as text.
        publish("{\"Other\":\"9.0.0\",\"" + KEY + "\":\"2.0.10\"}");
        server.put(URI.create(BuildConfig.UPDATE_APK_URL).getPath(), apk);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        UpdateFlow.checkManually(activity);
        // The check runs in the background, so the test polls until the offer dialog appears.
        waitFor("the offer", () -> dialogMessage().startsWith("Na voljo je nova različica 2.0.10."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download is saved under the external files directory as update/update-<version>.apk.
        File downloaded = new File(activity.getExternalFilesDir(null), "update/update-2.0.10.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void withoutInstallPermissionNothingIsDownloaded() throws Exception {
        publish("{\"" + KEY + "\":\"3.0\"}");
        // When the app cannot request package installs, accepting the offer shows a note and
        // downloads nothing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        UpdateFlow.checkManually(activity);
        waitFor("the offer", () -> dialogMessage().startsWith("Na voljo je nova različica 3.0."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the permission note", () -> dialogMessage().startsWith("Za posodobitev mora aplikacija imeti dovoljenje"));
        assertFalse(new File(activity.getExternalFilesDir(null), "update/update-3.0.apk").exists());
    }

    @Test
    public void currentVersionIsReportedAsCurrent() throws Exception {
        publish("{\"" + KEY + "\":\"2.0.7\"}");

        UpdateFlow.checkManually(activity);

        // The answer quotes BuildConfig.VERSION_NAME as it stands, suffix included.
        waitFor("the answer", () -> dialogMessage().equals("Uporabljate najnovejšo različico (" + BuildConfig.VERSION_NAME + ")."));
    }

    @Test
    public void unusableManifestsAreRefusedWithTheReason() throws Exception {
        String[][] cases = {
                {"[1,2", "Podatki o različici so v napačni obliki."},
                {"{\"Other\":\"9.0\"}", "Datoteka ne vsebuje različice za \"" + KEY + "\"."},
                {"{\"" + KEY + "\":\"beta\"}", "Datoteka ne vsebuje različice za \"" + KEY + "\"."}};
        for (String[] c : cases) {
            publish(c[0]);
            try {
                // fetch throws with a message meant for the user, and each case compares that
                // message exactly.
                UpdateChecker.fetch();
                fail("accepted " + c[0]);
            } catch (Exception refused) {
                assertEquals(c[1], refused.getMessage());
            }
        }
        publish(null);
        try {
            UpdateChecker.fetch();
            fail("accepted a missing manifest");
        } catch (Exception refused) {
            assertEquals("Strežnik je vrnil napako 404.", refused.getMessage());
        }
    }

    @Test
    public void versionsCompareFieldByField() {
        // Fields compare as numbers, so 10 beats 7. The suffix after the dash plays no part.
        assertTrue(VersionNumber.isNewer("2.0.10", "2.0.7-birobox"));
        assertTrue(VersionNumber.isNewer("3.0.0.1", "3.0"));
        assertEquals(0, VersionNumber.compare("3.0", "3.0.0"));
        // 2.0.7-rc2 counts as equal to 2.0.7, not newer, because the suffix is not compared.
        assertFalse(VersionNumber.isNewer("2.0.7-rc2", "2.0.7"));
        // An empty first field makes ".5" unparseable.
        assertFalse(VersionNumber.isParseable(".5"));
    }
}
