/*
 * One Robolectric test walks a save-and-restore round trip on the backup screen. A custom payment
 * method serves as the marker. It is saved into an in-memory stream that is registered for a
 * content URI, then deleted, and restored from the same bytes. Both the save and the restore
 * finish asynchronously, so waitFor polls a condition while idling the main looper. waitFor is
 * package-visible and is reused by the Excel import test.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.CardScreens.dialog;
import static si.valrinia.POS_local.common.cards.CardScreens.idle;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.press;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.type;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.payment_methods.PaymentMethods;

/** "Varnostno kopiranje": a local copy is saved and restored behind the service code. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreenTest {

    @Before
    public void freshStores() {
        fresh();
    }

    @Test
    public void aSavedCopyRestoresTheDatabase() throws Exception {
        // The marker record whose return after the restore proves that the saved copy held the
        // database.
        PaymentMethods.add("Bon", "G");
        VarnostnoKopiranjeActivity screen = open(VarnostnoKopiranjeActivity.class, null);

        tap(screen, "Shrani varnostno kopijo lokalno");
        // Robolectric records the started activity instead of launching it, so the save-location
        // request can be checked and then answered by hand.
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/zip", create.getType());
        Uri copy = Uri.parse("content://test/kopija.zip");
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to this URI land in the byte array, which stands in for the file the operator
        // picked.
        shadowOf(screen.getContentResolver()).registerOutputStream(copy, written);
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(copy));
        // Saving runs behind a ProgressDialog, so the test waits until the latest dialog is
        // something else.
        waitFor(() -> !(dialog() instanceof ProgressDialog));
        assertTrue(written.size() > 0);

        // Removes the marker so that only the restore can bring it back.
        PaymentMethods.delete(PaymentMethods.custom().get(0));
        assertTrue(PaymentMethods.custom().isEmpty());

        tap(screen, "Obnovi iz lokalne kopije");
        Calendar in5 = Calendar.getInstance();
        in5.add(Calendar.DAY_OF_MONTH, 5);
        // The typed value is the current date plus five days, in yyyyMMdd form, entered into the
        // first field of the code dialog.
        type(new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(in5.getTime()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Nothing on the device to offer: the system picker opens.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Registered before the result is delivered, so the restore reads exactly the bytes the
        // save produced.
        shadowOf(screen.getContentResolver()).registerInputStream(copy,
                new ByteArrayInputStream(written.toByteArray()));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(copy));
        idle();
        // Confirms the restore in the dialog that follows the file choice.
        press(DialogInterface.BUTTON_POSITIVE);
        // The restore also completes off the main thread, so the test polls until the single
        // custom method is back.
        waitFor(() -> PaymentMethods.custom().size() == 1);
        assertEquals("Bon", PaymentMethods.custom().get(0).name);
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 seconds, and idles each round so callbacks
     * that background work posts to the main thread can run. A final idle and check turn a
     * condition that never holds into a "timed out" failure. Exceptions thrown by done propagate.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        idle();
        assertTrue("timed out", done.call());
    }
}
