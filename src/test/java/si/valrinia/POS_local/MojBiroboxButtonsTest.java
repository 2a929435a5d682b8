/*
 * Opens MojBirobox against the local file store, which holds one article file and one backup part
 * under a single credential. It waits for the screen's three buttons, clicks the one that deletes
 * every backup, then waits until the articles' button is the only one left. The static stores are
 * reset and the server is stopped in finally, so a failed wait still frees the port and the
 * process state.
 */
package si.valrinia.POS_local;

import static si.valrinia.POS_local.TestSupport.waitFor;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.data.FileStoreServer;

/** Moj Birobox: after a delete the buttons offer only what is left. */
@RunWith(RobolectricTestRunner.class)
public class MojBiroboxButtonsTest {
    private static final String KEY = "12345678_geslo";

    /**
     * Reads the captions in layout order. Every child of the button box is cast to Button, so any
     * other kind of view there would fail the cast.
     */
    private static List<String> buttons(MojBirobox activity) {
        LinearLayout box = activity.findViewById(R.id.MojBirobox_Buttons);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) texts.add(((Button) box.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void aDeleteRedrawsTheButtons() throws Exception {
        TestSupport.forgetProcessState();
        FileStoreServer server = TestSupport.fileStore();
        try {
            server.put(KEY, "Art_1_1.json", new byte[]{'x'});
            server.put(KEY, "Backups/X1_20260105part1.bak", new byte[]{'x'});
            Intent open = new Intent(RuntimeEnvironment.getApplication(), MojBirobox.class).putExtra("credential", KEY);
            MojBirobox activity = Robolectric.buildActivity(MojBirobox.class, open).setup().get();
            // One article file plus one backup part make the screen draw three buttons; the wait
            // covers the worker that lists the account's files.
            waitFor("the buttons", () -> buttons(activity).size() == 3);

            LinearLayout box = activity.findViewById(R.id.MojBirobox_Buttons);
            // The index is looked up by caption, so the click does not depend on where the button
            // sits in the row.
            box.getChildAt(buttons(activity).indexOf("Izbriši vse varnostne kopije")).performClick();

            // Comparing the whole list also requires that no other button is left once the backup
            // is gone.
            waitFor("only the articles' button", () -> buttons(activity).equals(List.of("Izbriši vse artikle")));
        } finally {
            server.stop();
            TestSupport.forgetProcessState();
        }
    }
}
