/*
 * Walks the app's start through EntryActivity. With no stored credential it opens the
 * configuration page, and with one it opens login. The Zacni and reimport buttons download the
 * account's files from a FileStoreServer and return to login. Product.fiscalizes picks the branch
 * in several tests: when true the licence check refuses and NO_LICENCE is expected, otherwise the
 * till opens or the import completes. Process state is cleared before and after each test.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.TestSupport.dialogMessage;
import static si.valrinia.POS_local.TestSupport.waitFor;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.EnumSet;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantSync;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.till.TillActivity;

/**
 * The start: configuration, import from the data file store, login. On taxphone and kiosk the
 * licence is checked at activation and at login, and the data store stand-in has no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryFlowTest {
    private static final String TAX_NUMBER = "12345678";
    /**
     * A credential is the tax number joined to a password by an underscore.
     */
    private static final String CREDENTIAL = TAX_NUMBER + "_geslo";
    /**
     * Account files are encoded in Windows-1250, so letters such as Š and Ž check how the import
     * decodes them.
     */
    private static final Charset CP1250 = Charset.forName("Cp1250");
    /**
     * The tests compare with equals, so this text must match the shown message exactly.
     */
    private static final String NO_LICENCE = "Na žalost nimate veljavne licence. Prosimo kontaktirajte podporo Valrinia.";

    private FileStoreServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetProcessState();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // TestSupport.fileStore gives a running server, and tearDown stops it.
        server = TestSupport.fileStore();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.forgetProcessState();
    }

    private EntryActivity start() {
        return Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    private void provisionWithLocalOperator(EnumSet<ProvisionedItem> imported) {
        // Stores the credential, marks the given items as provisioned and seeds a local operator
        // for the tax number, so the activity opens on login without any download.
        GPersistentApiKey.Set(CREDENTIAL);
        Provisioning.record(imported);
        LocalOperatorSeed.seed(RuntimeEnvironment.getApplication(), TAX_NUMBER);
    }

    private void putAccountData() {
        // A table file is rows of columns: the first row holds headers, and the next holds one
        // article with code A1 and barcode 3830001; the partner file has the same shape.
        server.put(CREDENTIAL, "Art_1_1.json", ("{\"Rows\":["
                + "{\"Columns\":[{\"Value\":\"Šifra artikla\"},{\"Value\":\"Naziv\"},{\"Value\":\"Cena\"},{\"Value\":\"Barkoda\"}]},"
                + "{\"Columns\":[{\"Value\":\"A1\"},{\"Value\":\"Kava\"},{\"Value\":\"1,50\"},{\"Value\":\"3830001\"}]}],"
                + "\"ColumnWidths\":[100,100,100,100]}").getBytes(CP1250));
        server.put(CREDENTIAL, "Par_1_1.json", ("{\"Rows\":["
                + "{\"Columns\":[{\"Value\":\"Šifra\"},{\"Value\":\"Naziv\"}]},"
                + "{\"Columns\":[{\"Value\":\"P1\"},{\"Value\":\"Bar Žoga\"}]}],"
                + "\"ColumnWidths\":[100,100]}").getBytes(CP1250));
        // One user per record ending in a semicolon, with fields split by bars; the first field is
        // the username later expected in the login spinner.
        server.put(CREDENTIAL, "Users.txt", ("ana|tajno|" + TAX_NUMBER + "|Admin;").getBytes(CP1250));
    }

    private void typeCredential(EntryActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.Configuration_Taxnum_EditText)).setText(TAX_NUMBER);
        ((EditText) activity.findViewById(R.id.Configuration_Password_EditText)).setText(password);
        if (Provisioning.isAskedHere())   // the "Valrinia" mode
            ((Spinner) activity.findViewById(R.id.Configuration_Mode_Spinner)).setSelection(2);
    }

    private void logIn(EntryActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.Login_OperaterPassword_EditText)).setText(password);
        activity.findViewById(R.id.Login_Vstop_Button).performClick();
    }

    @Test
    public void withoutApiKeyStartsOnConfiguration() {
        EntryActivity activity = start();

        // Which page is showing is told by which of its buttons the layout contains.
        assertNotNull(activity.findViewById(R.id.Configuration_Zacni_Button));
        assertNull(activity.findViewById(R.id.Login_Vstop_Button));
    }

    @Test
    public void provisionedStartsOnLoginListingOperators() {
        provisionWithLocalOperator(EnumSet.noneOf(ProvisionedItem.class));

        EntryActivity activity = start();

        Spinner operators = activity.findViewById(R.id.Login_OperaterUsername_Spinner);
        assertNotNull(operators);
        // The seeded operator comes up as the selected item.
        assertEquals(LocalOperatorSeed.FIXTURE_USERNAME, operators.getSelectedItem());
    }

    @Test
    public void seededOperatorLogsInToTheTillBehindTheLicence() throws Exception {
        provisionWithLocalOperator(EnumSet.noneOf(ProvisionedItem.class));
        server.createAccount(CREDENTIAL);
        EntryActivity activity = start();

        logIn(activity, "1");

        // When fiscalizing, the server gives no licence, so the refusal message appears and the
        // till must not be started; otherwise the till starts once the asynchronous login
        // completes.
        if (Product.fiscalizes()) {
            waitFor("licence refusal", () -> dialogMessage().equals(NO_LICENCE));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertTrue(started == null || !started.getComponent().getClassName().equals(TillActivity.class.getName()));
        } else {
            waitFor("the till", () -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(TillActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The operator is recorded as logged in on both branches.
        assertEquals("1", GGlobals.vpisaniOperater.username);
    }

    @Test
    public void wrongPasswordIsRefused() {
        provisionWithLocalOperator(EnumSet.noneOf(ProvisionedItem.class));
        EntryActivity activity = start();

        logIn(activity, "2");

        // A wrong password shows a toast and starts no activity.
        assertEquals("Uporabniško ime ali geslo je napačno!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void zacniImportsFromTheDataStoreBehindTheLicence() throws Exception {
        putAccountData();
        EntryActivity activity = start();
        typeCredential(activity, "geslo");

        activity.findViewById(R.id.Configuration_Zacni_Button).performClick();

        if (Product.fiscalizes()) {
            waitFor("licence refusal", () -> dialogMessage().equals(NO_LICENCE));
            // A refused licence leaves no credential stored, and the configuration page stays.
            assertEquals("", GPersistentApiKey.Get());
            assertNotNull(activity.findViewById(R.id.Configuration_Zacni_Button));
            return;
        }
        waitFor("the login page", () -> activity.findViewById(R.id.Login_Vstop_Button) != null);
        // After the import the credential is stored, the single article is in the store and found
        // by its barcode, and the user from Users.txt is offered at login.
        assertEquals(CREDENTIAL, GPersistentApiKey.Get());
        assertEquals(1, ArticleStore.Factory.getStore(activity).count());
        assertEquals("ana", ((Spinner) activity.findViewById(R.id.Login_OperaterUsername_Spinner)).getSelectedItem());
        assertTrue(GGlobals.articleExists("3830001"));
    }

    @Test
    public void zacniWithUnknownAccountSaysSo() throws Exception {
        EntryActivity activity = start();
        typeCredential(activity, "napacno");

        activity.findViewById(R.id.Configuration_Zacni_Button).performClick();

        // The wording of the error depends on the product.
        String expected = Product.fiscalizes()
                ? "Davčna številka ali geslo ni pravilno. Preverite vnos in poskusite znova."
                : "Napačno uporabniško ime ali geslo.";
        waitFor("the error", () -> dialogMessage().equals(expected));
        assertEquals("", GPersistentApiKey.Get());
        // Any progress dialog shown during the attempt must be closed once the error is up.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse("progress left open", shown instanceof ProgressDialog && shown.isShowing());
    }

    @Test
    public void reimportFromImportPageRunsTheSetupAgain() throws Exception {
        putAccountData();
        provisionWithLocalOperator(EnumSet.allOf(ProvisionedItem.class));
        EntryActivity activity = start();
        // With every item provisioned, the login page shows the reimport button.
        assertTrue(activity.findViewById(R.id.Login_PonovnoNalozi_Button).isShown());
        activity.findViewById(R.id.Login_PonovnoNalozi_Button).performClick();

        activity.findViewById(R.id.Import_Prenesi_Button).performClick();

        if (!Product.fiscalizes()) {   // asks first whether to delete the stored orders
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals("Ali pobrišem lokalno shranjena naročila?", dialogMessage());
            ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        waitFor("the login page", () -> activity.findViewById(R.id.Login_Vstop_Button) != null);
        assertEquals(1, ArticleStore.Factory.getStore(activity).count());
        assertFalse(OperatorStore.Factory.getStore(activity).getActive().isEmpty());
        assertEquals(CREDENTIAL, GPersistentApiKey.Get());
    }

    @Test
    public void aBrokenArticleListFailsTheReimport() throws Exception {
        putAccountData();
        // The article file is replaced with truncated JSON, so parsing it fails.
        server.put(CREDENTIAL, "Art_1_1.json", "{\"Rows\":[".getBytes(CP1250));
        reimportKeepingTheStoredOrders();

        // The error text ends with the article list's failure message.
        waitFor("the error", () -> dialogMessage().endsWith("Nalaganje šifranta artiklov je bilo neuspešno."));
    }

    @Test
    public void aReimportWithoutATouchscreenUploadsNoStaleLayout() throws Exception {
        putAccountData();
        // A layout stored locally before the reimport; the server has no touchscreen file, and
        // this stale layout must not be uploaded.
        GPersistentTouchscreen.Set("[{\"element\":0,\"opis\":\"Stara\",\"children\":[{\"element\":1,\"sifra\":\"A1\",\"opis\":\"Kava\"}]}]");
        EntryActivity activity = reimportKeepingTheStoredOrders();

        waitFor("the login page", () -> activity.findViewById(R.id.Login_Vstop_Button) != null);
        // Nothing of that name may have been uploaded, so server.get gives null.
        assertNull(server.get(CREDENTIAL, TouchscreenSifrantSync.FILE_NAME));
    }

    /** Provisions everything, opens the import page from the login page and starts the import, keeping the orders. */
    private EntryActivity reimportKeepingTheStoredOrders() throws Exception {
        provisionWithLocalOperator(EnumSet.allOf(ProvisionedItem.class));
        EntryActivity activity = start();
        activity.findViewById(R.id.Login_PonovnoNalozi_Button).performClick();

        activity.findViewById(R.id.Import_Prenesi_Button).performClick();
        // Only products that do not fiscalize ask whether to delete the stored orders, and the
        // negative button keeps them.
        if (!Product.fiscalizes())
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return activity;
    }
}
