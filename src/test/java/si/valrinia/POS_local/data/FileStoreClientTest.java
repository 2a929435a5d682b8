/*
 * Runs the data store client against a local FileStoreServer that is started before each test and
 * stopped after it, with one account created under KEY. Each test builds its accessor through
 * open, which stores it in DataAccessorSingleton and reads it back, so the calls go through the
 * instance the app itself would use. A missing file and a missing account both end in
 * KeyDoesntExistException. The two cases are told apart only by whether the message mentions root.
 */
package si.valrinia.POS_local.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The data store client, as the app builds it (SessionAccessor), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FileStoreClientTest {

    /**
     * The account that setUp creates on the server; the unknown-account test opens a different
     * key, for which no account exists.
     */
    static final String KEY = "12345678_geslo";

    private FileStoreServer server;

    @Before
    public void setUp() throws Exception {
        server = FileStoreServer.start();
        server.createAccount(KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static IDataAccessor open(String key) {
        final IDataAccessor[] built = new IDataAccessor[1];
        // BiroboxDataAccessor hands the built accessor to a callback, and the one-element array
        // captures it; reading built[0] on the next line relies on the callback having run by
        // then.
        new BiroboxDataAccessor(key, accessor -> built[0] = accessor);
        DataAccessorSingleton.setInstance(built[0]);
        return DataAccessorSingleton.getInstance();
    }

    @Test
    public void uploadsSearchesDownloadsAndDeletesFiles() throws Exception {
        IDataAccessor data = open(KEY);
        // The name holds a folder and a space, and the content holds non-ASCII letters, so the
        // round trip checks both path and character handling.
        data.UploadWithOverwrite("Mize_zapiranje/miza 3.json", "Čaj s šipkom + žajbelj");
        data.UploadWithOverwrite("Artikli_1_1.json", "{}");

        assertEquals("Čaj s šipkom + žajbelj", data.DownloadFile("Mize_zapiranje/miza 3.json"));
        // Each of the two searches must return exactly one of the two uploaded names; the empty
        // first argument searches outside any folder.
        assertEquals(Arrays.asList("Mize_zapiranje/miza 3.json"), data.Search("Mize_zapiranje", ".json"));
        assertEquals(Arrays.asList("Artikli_1_1.json"), data.Search("", "Artikli_"));

        data.Delete("Mize_zapiranje/miza 3.json");
        try {
            data.DownloadFile("Mize_zapiranje/miza 3.json");
            fail("a deleted file was read");
        } catch (KeyDoesntExistException expected) {
            // A missing file inside an existing account must not be reported as a missing root.
            assertTrue(!expected.getMessage().contains("root"));
        }
    }

    @Test
    public void unknownAccountIsAMissingRoot() throws Exception {
        try {
            open("99999999_napacno").Search("", "p12");
            fail("an unknown account was listed");
        } catch (KeyDoesntExistException expected) {
            // With no account for the key even a listing fails, and the message names the missing
            // root.
            assertTrue(expected.getMessage().contains("root"));
        }
    }

    @Test
    public void eSlogUploadRefusesToOverwrite() throws Exception {
        IDataAccessor data = open(KEY);
        data.UploadWithoutOverwriteHrvoslog("Racuni/1-eslog.xml", "<Invoice/>");
        try {
            data.UploadWithoutOverwriteHrvoslog("Racuni/1-eslog.xml", "<Invoice>2</Invoice>");
            fail("an e-SLOG file was overwritten");
        } catch (Exception expected) {
            assertEquals("<Invoice/>", data.DownloadFile("Racuni/1-eslog.xml"));
        }
    }
}
