/*
 * Checks two settings screens that use the file-store server account: backup to and restore from
 * the data server, and importing articles from a spreadsheet stored in the account. setUp resets
 * the card screens, starts the server, creates the account for KEY, and stores KEY as both the API
 * key and the open session. tearDown stops the server. fromHub is the shared route into both
 * screens: it opens the hub, taps a card, and then builds the target screen from the intent the
 * hub started.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.TestSupport.dialogMessage;
import static si.valrinia.POS_local.common.cards.CardScreens.dialog;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.headings;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.press;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.texts;
import static si.valrinia.POS_local.common.cards.settings.BackupScreenTest.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.entry.SessionAccessor;

/** The data server's cards of a build other than birobox: the "Birobox" backup group and the import from the server. */
@RunWith(RobolectricTestRunner.class)
public class DataServerCardsTest {
    private static final String KEY = "12345678_geslo";
    private FileStoreServer server;

    @Before
    public void setUp() throws Exception {
        fresh();
        server = TestSupport.fileStore();
        server.createAccount(KEY);
        GPersistentApiKey.Set(KEY);
        SessionAccessor.open(KEY);   // as login leaves it
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen behind a card of the settings hub. */
    private static <T extends Activity> T fromHub(String card, Class<T> screen) {
        // The hub is opened without an intent.
        NastavitveActivity hub = open(NastavitveActivity.class, null);
        tap(hub, card);
        // getNextStartedActivity pops the intent that the tap started. The screen is built from it
        // so that it receives the hub's extras.
        return open(screen, shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void theBiroboxGroupBacksUpToTheDataServerAndRestoresBehindTheServiceCode() throws Exception {
        VarnostnoKopiranjeActivity screen = fromHub("Varnostno kopiranje", VarnostnoKopiranjeActivity.class);
        // The data-server group is listed first and the local-copy group second, in this exact
        // order.
        assertEquals(Arrays.asList("Birobox", "Lokalna kopija"), headings(screen));

        // The backup runs asynchronously, so waitFor polls until the dialog shows the success
        // message.
        tap(screen, "Varnostno kopiranje na Birobox");
        waitFor(() -> dialogMessage().equals("Backup podatkov je bil uspešno izveden."));
        // The account must now hold a file under Backups/ whose name ends in part0.bak.
        assertTrue(server.files(KEY).stream().anyMatch(f -> f.startsWith("Backups/") && f.endsWith("part0.bak")));

        // Restore from the server only shows the support message. It is checked right after the
        // tap, with no waiting.
        tap(screen, "Obnovi iz Biroboxa");
        assertEquals("Za spremembo konfiguracije blagajne pokličite podporo.", dialogMessage());
    }

    @Test
    public void articlesAreImportedFromAnXlsxInTheAccountsFolder() throws Exception {
        // The sheet is written locally with a header row and one article, then uploaded under
        // Uvoz/ in the account.
        File sheet = ExcelImportScreenTest.file("artikli.xlsx");
        ExcelImportScreenTest.writeSheet(sheet, new String[][]{
                {"Šifra artikla", "Naziv", "Cena z davkom", "Davek"},
                {"1001", "Kava", "1,80", "22"}});
        server.put(KEY, "Uvoz/artikli.xlsx", Files.readAllBytes(sheet.toPath()));
        Provisioning.record(EnumSet.noneOf(ProvisionedItem.class));   // articles kept on the device
        UvozArtiklovActivity screen = fromHub("Uvoz artiklov iz Excela", UvozArtiklovActivity.class);

        // The file list loads asynchronously. Once artikli.xlsx appears, the first view titled
        // Naprej is clicked. The summary must then report one new article before the positive
        // button confirms the import.
        tap(screen, "Z Valrinia strežnika");
        waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("artikli.xlsx"));
        ArrayList<View> next = new ArrayList<>();
        dialog().getWindow().getDecorView().findViewsWithText(next, "Naprej", View.FIND_VIEWS_WITH_TEXT);
        next.get(0).performClick();
        waitFor(() -> texts(dialog().getWindow().getDecorView()).toString().contains("Novi artikli: 1"));
        press(DialogInterface.BUTTON_POSITIVE);

        // The import writes asynchronously, so the store is polled until exactly one article
        // exists.
        waitFor(() -> ArticleStore.Factory.getStore(screen).getAll().size() == 1);
        assertEquals("Kava", ArticleStore.Factory.getStore(screen).getAll().get(0).getName());
    }
}
