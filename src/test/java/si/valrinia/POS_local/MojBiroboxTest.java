/*
 * Seeds the file store with two article files, a users file and one backup part under one
 * credential, then opens MojBirobox with that credential. The tests delete a checked file, back up
 * the database, delete every article file, and try a restore with a wrong code. Each test waits on
 * the main looper for the screen's background work, then checks both the screen and the server's
 * own file list. setUp and tearDown reset the process statics and stop the server, so every test
 * starts from the same four files.
 */
package si.valrinia.POS_local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static si.valrinia.POS_local.TestSupport.dialogMessage;
import static si.valrinia.POS_local.TestSupport.find;
import static si.valrinia.POS_local.TestSupport.waitFor;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.data.FileStoreServer;

/** Moj Birobox: the files of the account on the data store, deleted one by one or by kind. */
@RunWith(RobolectricTestRunner.class)
public class MojBiroboxTest {
    /**
     * Used both as the activity's credential extra and as the server's account key; the two must
     * match for the screen to see the seeded files.
     */
    private static final String KEY = "12345678_geslo";

    private FileStoreServer server;
    private MojBirobox activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetProcessState();
        server = TestSupport.fileStore();
        // The Art_ prefix marks the article files, and the part1.bak name gives the backup set
        // whose restore button the screen offers.
        for (String name : new String[]{"Art_1_2.json", "Art_2_2.json", "Users.txt", "Backups/X1_20260105part1.bak"})
            server.put(KEY, name, "x".getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MojBirobox.class).putExtra("credential", KEY);
        activity = Robolectric.buildActivity(MojBirobox.class, open).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.forgetProcessState();
    }

    private ListView files() {
        return activity.findViewById(R.id.MojBirobox_Files_ListView);
    }

    private List<String> buttons() {
        LinearLayout box = activity.findViewById(R.id.MojBirobox_Buttons);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) texts.add(((Button) box.getChildAt(i)).getText().toString());
        return texts;
    }

    /**
     * A caption that is not shown gives index -1, getChildAt then returns null, and the test stops
     * at the click.
     */
    private Button button(String text) {
        LinearLayout box = activity.findViewById(R.id.MojBirobox_Buttons);
        return (Button) box.getChildAt(buttons().indexOf(text));
    }

    @Test
    public void listsTheAccountAndDeletesSelectedFiles() throws Exception {
        // The adapter stays null until the first listing arrives, so it is checked before its
        // count.
        waitFor("the list", () -> files().getAdapter() != null && files().getAdapter().getCount() == 4);
        // The restore caption drops the part suffix: "Backups/X1_20260105part1.bak" becomes
        // "Obnovi Backups/X1_20260105".
        assertEquals(Arrays.asList("Izbriši vse artikle", "Izbriši vse varnostne kopije", "Obnovi Backups/X1_20260105"),
                buttons());

        // Picking the last row relies on the rows being in the same sorted order as the server's
        // list.
        files().setItemChecked(files().getCount() - 1, true);   // Users.txt
        activity.findViewById(R.id.MojBirobox_DeleteSelected_Button).performClick();

        waitFor("the shorter list", () -> files().getAdapter().getCount() == 3);
        // Reading the server's list shows the delete reached the store and not only the screen's
        // adapter.
        assertEquals(Arrays.asList("Art_1_2.json", "Art_2_2.json", "Backups/X1_20260105part1.bak"), server.files(KEY));
    }

    @Test
    public void backsUpTheDatabaseToTheAccount() throws Exception {
        waitFor("the list", () -> files().getAdapter() != null);

        activity.findViewById(R.id.MojBirobox_Backup_Button).performClick();

        waitFor("the confirmation", () -> dialogMessage().equals("Podatki uspešno arhivirani!"));
        // The pattern accepts any eight digits before part0, so the check does not depend on
        // today's date.
        assertTrue(server.files(KEY).toString(), server.files(KEY).stream().anyMatch(name -> name.matches("Backups/\\d{8}part0\\.bak")));
    }

    @Test
    public void deletesAllFilesOfAKind() throws Exception {
        waitFor("the buttons", () -> buttons().contains("Izbriši vse artikle"));

        button("Izbriši vse artikle").performClick();

        // Only the two Art_ files go; the backup part and Users.txt remain.
        waitFor("the shorter list", () -> files().getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Backups/X1_20260105part1.bak", "Users.txt"), server.files(KEY));
    }

    @Test
    public void restoreAsksForTheServiceCode() throws Exception {
        waitFor("the buttons", () -> buttons().contains("Obnovi Backups/X1_20260105"));

        button("Obnovi Backups/X1_20260105").performClick();
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code dialog's only text field is found by walking its window's views.
        find(code.getWindow().getDecorView(), EditText.class).setText("00000000");
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the refusal", () -> dialogMessage().equals("Geslo ni pravilno!"));
        // The backup part is still on the server, so a refused code leaves the store untouched.
        assertTrue(server.files(KEY).contains("Backups/X1_20260105part1.bak"));
    }
}
