/*
 * Checks the event log against the file store server: each event becomes one pipe-separated line
 * in the device's monthly file, and that file opens with a header naming the device and the tax
 * number. Every test starts from cleared process state, with the API key stored and the session
 * opened under KEY. The remote path is built from the device id and the current month. When the
 * server refuses an upload, the line waits in a local pending file and goes up with the next event
 * once the account exists.
 */
package si.valrinia.POS_local.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static si.valrinia.POS_local.TestSupport.waitFor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.entry.SessionAccessor;

/** The event log: one line per event, merged into the device's monthly file on the data store. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * The 12345678 before the underscore is the tax number the log header is expected to show.
     */
    private static final String KEY = "12345678_geslo";

    private FileStoreServer server;
    private String logPath;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetProcessState();
        server = TestSupport.fileStore();
        GPersistentApiKey.Set(KEY);
        SessionAccessor.open(KEY);
        // The same name the log writes to; yyyyMM gives six digits, year then month, and Locale.US
        // keeps them ASCII.
        logPath = "Log/" + EventLog.deviceId() + "_dnevnik_"
                + new SimpleDateFormat("yyyyMM", Locale.US).format(new Date()) + ".txt";
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.forgetProcessState();
    }

    private String remoteLog() {
        byte[] content = server.get(KEY, logPath);
        // A missing file reads as empty text, so the waitFor conditions can call contains before
        // the first upload lands; the file is decoded as Cp1250.
        return content == null ? "" : new String(content, Charset.forName("Cp1250"));
    }

    @Test
    public void eventsAreAppendedToTheMonthlyLog() throws Exception {
        server.createAccount(KEY);

        // The pipe becomes a slash and the newline a space, so a user name cannot split a field or
        // a line.
        EventLog.login("ana|x\nb", true);
        EventLog.support("Tiskalnik ne tiska", false);

        // Uploads run in the background; the second event's marker shows that both lines have
        // arrived.
        waitFor("both lines", () -> remoteLog().contains("PODPORA"));
        String[] lines = remoteLog().split("\n");
        assertTrue(lines[0].startsWith("# Dnevnik dogodkov - naprava " + EventLog.deviceId() + ", davcna 12345678"));
        assertTrue(lines[1].endsWith(" | PRIJAVA | uporabnik=ana/x b | naprava=" + EventLog.deviceId()
                + " | verzija=" + BuildConfig.VERSION_NAME + " | izid=uspeh"));
        assertTrue(lines[2].endsWith(" | sporocilo=Tiskalnik ne tiska"));
        // The header plus one line per event, with nothing else appended.
        assertEquals(3, lines.length);
    }

    @Test
    public void aRefusedUploadKeepsTheLineForTheNextEvent() throws Exception {
        EventLog.login("ana", false);   // the account is not there yet: the upload is refused
        // The pending file sits in the app's files directory, named after the remote file without
        // its Log/ folder.
        File pending = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "pending_" + logPath.substring("Log/".length()));
        waitFor("the pending line", () -> pending.length() > 0);

        server.createAccount(KEY);
        // Any later event triggers the upload, which now also carries the held line.
        EventLog.deactivatedTillEntered();

        waitFor("the upload", () -> remoteLog().contains("DEAKTIVIRANA"));
        assertTrue(remoteLog().contains("| PRIJAVA | uporabnik=ana"));
        // Once the upload succeeds, the pending file is removed.
        waitFor("the pending file to go", () -> !pending.exists());
    }
}
