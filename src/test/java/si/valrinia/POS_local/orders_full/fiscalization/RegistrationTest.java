/*
 * Drives the fiscalization screen against a local file-store server that holds a PKCS#12
 * certificate. It checks that confirming the premise form offers the server's certificate, stores
 * that certificate with the password taken from its file name, and leaves the premise
 * unregistered. setUp makes the certificate, logs in, starts the server, uploads the certificate
 * to an account and installs a data accessor for that account, all before any activity is built. A
 * second test checks how a blank starting invoice number is derived from the stored invoices.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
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

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.Stores;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.FiscalTest;
import si.valrinia.POS_local.till.TillFixture;

/** Registering the business premise with the certificate kept on the data server, up to the FURS call. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Serves both as the server account name and as the key the data accessor is built with, so
     * the accessor reads the same account the certificate was uploaded to.
     */
    private static final String KEY = "12345678_geslo";
    private FileStoreServer server;

    @Before
    public void setUp() throws Exception {
        // Fills FiscalTest.p12, which the upload below sends, so it has to run before the put.
        FiscalTest.makeCertificate();
        TillFixture.logIn(false);
        server = FileStoreServer.start();
        server.createAccount(KEY);
        // The file name embeds FiscalTest.PASSWORD, which the first test expects to find stored as
        // the certificate password.
        server.put(KEY, "podjetje_" + FiscalTest.PASSWORD + ".p12", FiscalTest.p12);
        // The new object is not kept; installing it is left to the
        // DataAccessorSingleton::setInstance callback it is given.
        new BiroboxDataAccessor(KEY, DataAccessorSingleton::setInstance);
        // All-files access, which the screen asks for first.
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        // setUp starts a new server for every test, so each one is stopped here.
        server.stop();
    }

    /** Runs the main looper until a dialog other than the given one is showing. */
    private static Dialog nextDialog(Dialog previous) throws InterruptedException {
        // Up to 200 rounds of idling plus a 50 ms sleep, about ten seconds in all, because the
        // dialog may only appear after work on another thread posts back to the main looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // The identity comparison skips the dialog that was already up, and isShowing skips
            // dialogs that were dismissed.
            if (latest != null && latest != previous && latest.isShowing()) return latest;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void serverCertificateIsStoredAndTheRequestGoesUpToTheFursCall() throws Exception {
        FiscalizationActivity activity = Robolectric.buildActivity(FiscalizationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.certifikat_geslo)).setText("x");
        ((EditText) activity.findViewById(R.id.tax_number)).setText("12345679");
        ((EditText) activity.findViewById(R.id.business_premise_id)).setText("PP1");
        ((Spinner) activity.findViewById(R.id.business_premise_type)).setSelection(1);
        ((EditText) activity.findViewById(R.id.electronic_device_id)).setText("B1");
        // May be null; nextDialog only needs it to tell the new dialog apart from the old one.
        Dialog before = ShadowDialog.getLatestDialog();

        activity.findViewById(R.id.business_premise_confirm_button).performClick();
        AlertDialog useServerCertificate = (AlertDialog) nextDialog(before);
        useServerCertificate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only waits for a further dialog to appear, without checking its content, before the
        // stored state is read.
        nextDialog(useServerCertificate);

        // The certificate and its password (from the file name) are kept, the premise is not registered.
        assertTrue(PersistedFiscallizationCertificate.isInitialized());
        assertEquals(FiscalTest.PASSWORD, GPersistentString.Get("CERTIFICATE_PASSWORD"));
        assertNull(GPersistentFursData.GetOrNull());
        assertTrue(activity.findViewById(R.id.tax_number).isEnabled());
    }

    @Test
    public void aClearedStartingNumberContinuesAfterTheLastInvoice() {
        FiscalizationActivity activity = Robolectric.buildActivity(FiscalizationActivity.class).setup().get();
        // One stored invoice numbered 41, so a blank starting number resolves to 41 + 1 = 42.
        OrderStore.Factory.getStore(activity).saveOrder(Stores.order(OrderStore.RACUN, 41, "1.00 EUR"));
        ((EditText) activity.findViewById(R.id.starting_invoice_number)).setText("");

        assertEquals(42, activity.activityView.getStartingInvoiceNumber());
    }
}
