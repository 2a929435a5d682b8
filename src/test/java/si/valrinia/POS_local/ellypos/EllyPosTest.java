/*
 * Drives a card payment through the EllyPos dialog against a local EllyCloudServer, which records
 * each payment and lets a test set the terminal's answer. setUp writes the integration settings
 * the dialog reads and clears CURR_ELLY_PAYMENT_ID. The flow stores the open payment's transaction
 * id there, and tests wait on it to know a payment has started. On success the slip text reaches
 * the next IFinishingOperation under the key ellyslip; a decline, a failing next step or a cancel
 * instead shows a message or cancels the payment in the cloud. The last three tests use
 * EllyTransactionFlow and EllyService directly, without the dialog.
 */
package si.valrinia.POS_local.ellypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.ellypos.android.EllyTransactionFlow;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;

/** A card payment on the EllyPOS terminal, through the payment cloud's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EllyPosTest {

    private EllyCloudServer cloud;
    private AppCompatActivity activity;
    /**
     * The extras the next step received; it stays null unless the payment reached that step.
     */
    private HashMap<String, String> handedOn;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetProcessState();
        // The server uses the same ECR id, secret and terminal id as the settings below, so only a
        // test that changes the secret gets a refusal.
        cloud = EllyCloudServer.start("ECR-1", "s3cret", "T-77");
        GPersistentString.Set(EllyPaySettings.INTEGRACIJA_ELLYPOS, "true");
        GPersistentString.Set(EllyPaySettings.ELLYPOS_URL, cloud.url());
        GPersistentString.Set(EllyPaySettings.TERMINAL_ID, "T-77");
        GPersistentString.Set(EllyPaySettings.ECR_ID, "ECR-1");
        GPersistentString.Set(EllyPaySettings.ECR_SECRET, "s3cret");
        GPersistentString.Set(EllyPaySettings.TIMEOUT, "60");
        GPersistentString.Set("CURR_ELLY_PAYMENT_ID", "");
        // activeInstance is static and would otherwise carry a dialog over from an earlier test.
        EllyPos.activeInstance = null;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // A dialog still open is cancelled, so its polling ends with this test.
        if (EllyPos.activeInstance != null) button("PREKLIČI").performClick();
        cloud.stop();
    }

    /** Opens the terminal dialog for the amount and presses V REDU, as the invoice flow does. */
    private EllyPos pay(double amount) throws Exception {
        return pay(amount, (extras, order) -> handedOn = extras);
    }

    private EllyPos pay(double amount, IFinishingOperation next) throws Exception {
        EllyPos step = new EllyPos(activity, amount, next);
        // Execute shows the dialog, and idling the main looper lets it appear before V REDU is
        // clicked.
        step.Execute(new HashMap<>(), null);
        shadowOf(Looper.getMainLooper()).idle();
        okButton().performClick();
        // The payment starts asynchronously, so the test polls until its transaction id is stored.
        TestSupport.waitFor("the payment", () -> !GPersistentString.Get("CURR_ELLY_PAYMENT_ID").isEmpty());
        return step;
    }

    /**
     * Builds the same configuration the settings hold. The URL and secret are read back from
     * preferences, so a test that changes the secret first gets the new one here.
     */
    private static EllyConfigModel config() {
        EllyConfigModel config = new EllyConfigModelImpl();
        config.setBaseUrl(GPersistentString.Get(EllyPaySettings.ELLYPOS_URL));
        config.setTerminalIdentifier("T-77");
        config.setEcrIdentifier("ECR-1");
        config.setEcrSecret(GPersistentString.Get(EllyPaySettings.ECR_SECRET));
        config.setTimeoutSeconds(60);
        return config;
    }

    /** The button of the terminal dialog (the newest dialog showing it). */
    private Button button(String text) {
        // Searches from the newest shown dialog backwards, so the terminal dialog's button is
        // found before one with the same text in an older dialog.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            for (Button b : all(shown.get(i).getWindow().getDecorView()))
                if (b.getText().toString().equals(text)) return b;
        // fail throws, so the return after it is never reached.
        fail("no button " + text);
        return null;
    }

    private Button okButton() {
        return button("V REDU");
    }

    /**
     * Collects every Button under the view depth-first, including the view itself.
     */
    private static List<Button> all(View v) {
        List<Button> out = new ArrayList<>();
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void aPaidCardHandsTheSlipToTheInvoice() throws Exception {
        pay(12.5);
        EllyCloudServer.Payment started = cloud.payments().get(0);
        // The amount goes to the cloud as text with two decimals, so 12.5 becomes 12.50.
        assertEquals("12.50", started.amount);
        assertEquals("T-77", started.terminalId);
        assertEquals("EUR", started.currency);
        assertEquals(started.ecrTransactionId, GPersistentString.Get("CURR_ELLY_PAYMENT_ID"));

        // Setting the terminal's result to SUCCESS with a slip lets the dialog's polling complete
        // the payment.
        cloud.terminal(started.ecrTransactionId, "SUCCESS", "VISA **** 1234\nODOBRENO");
        TestSupport.waitFor("the invoice step", () -> handedOn != null);

        assertEquals("VISA **** 1234\nODOBRENO", handedOn.get("ellyslip"));
        assertEquals("", GPersistentString.Get("CURR_ELLY_PAYMENT_ID"));
        // A finished payment clears the static instance, so tearDown presses no cancel button.
        assertNull(EllyPos.activeInstance);
    }

    @Test
    public void aPaidCardWhoseInvoiceFailsIsReported() throws Exception {
        // The next step throws after the card was charged, and the dialog must show the
        // exception's message rather than drop it.
        pay(5.0, (extras, order) -> { throw new Exception("disk poln"); });
        cloud.terminal(cloud.payments().get(0).ecrTransactionId, "SUCCESS", "VISA");

        TestSupport.waitFor("the warning", () -> TestSupport.dialogMessage().endsWith("disk poln"));
    }

    @Test
    public void aDeclinedCardStopsTheInvoice() throws Exception {
        pay(3.2);
        cloud.terminal(cloud.payments().get(0).ecrTransactionId, "DECLINED", null);

        TestSupport.waitFor("the warning",
                () -> TestSupport.dialogMessage().startsWith("Plačilo ni bilo uspešno"));
        // A decline never calls the next step.
        assertNull(handedOn);
    }

    @Test
    public void cancellingTheDialogCancelsThePaymentInTheCloud() throws Exception {
        pay(3.2);
        button("PREKLIČI").performClick();

        // The cancel reaches the cloud asynchronously, so the test waits for the recorded status.
        TestSupport.waitFor("the cancel", () -> "CANCELLED".equals(cloud.payments().get(0).status));
        assertNull(EllyPos.activeInstance);
        assertNull(handedOn);
    }

    @Test
    public void anOpenPaymentFromAnEarlierRunIsCancelledFirst() throws Exception {
        pay(1.0);
        String earlier = cloud.payments().get(0).ecrTransactionId;

        // A new flow finds the stored id of the payment still open from pay and cancels it before
        // starting its own, leaving two payments with the second pending.
        new EllyTransactionFlow(config(), error -> { }).newTransactionFlow(2.0);

        assertEquals("CANCELLED", cloud.payment(earlier).status);
        assertEquals(2, cloud.payments().size());
        assertEquals("PENDING", cloud.payments().get(1).status);
    }

    @Test
    public void wrongCredentialsAreReportedWithTheCloudsAnswer() throws Exception {
        GPersistentString.Set(EllyPaySettings.ECR_SECRET, "napacno");
        EllyService service = new EllyService(config());
        try {
            service.authenticate();
            fail("authenticated with a wrong secret");
        } catch (Exception expected) {
            // The message must contain the cloud's own error text; it is also passed as the
            // assertion message so a failure shows it.
            assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid ECR credentials"));
        }
    }

    @Test
    public void theTerminalListIsRead() throws Exception {
        EllyService service = new EllyService(config());
        // The terminal list is read after authenticate, on the same service.
        service.authenticate();

        assertEquals(1, service.getTerminalList().size());
    }
}
