/*
 * Saves invoices with chosen ages, EORs and device ids, runs FiscalizationService's check, and
 * hands the resulting event to FiscalizationEventConsumer. The tests then inspect the consumer's
 * dialogs and listener calls; the listener writes "ok" or "fail" into outcome so a test can see
 * which path ran. A separate test drives BatchFiscallizeOrders with an order whose EOR getter
 * blocks, to show the batch returns to its caller before that order is read. Process statics are
 * reset around each test, so every test starts with an empty order store.
 */
package si.valrinia.POS_local.background.background_fiscalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.EntryActivity;

/** The check for invoices still without an EOR, and the 48-hour FURS limit it enforces. */
@RunWith(RobolectricTestRunner.class)
public class FiscalizationCheckTest {
    private AppCompatActivity activity;
    /**
     * Stays "" until the consumer calls one of the listener methods.
     */
    private final AtomicReference<String> outcome = new AtomicReference<>("");

    @Before
    public void setUp() {
        TestSupport.forgetProcessState();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.forgetProcessState();
    }

    /**
     * Saves a receipt dated hoursAgo back from now; a null eor leaves it unfiscalized, and
     * deviceId is used as both the premise and the device id.
     */
    private void invoice(String number, int hoursAgo, String eor, String deviceId) {
        OrderViewModel order = new OrderViewModel();
        order.setDocumentType("racun");
        order.setInvoiceNumber(number);
        // The L suffix makes the product long, so ages past about 596 hours do not overflow int;
        // 50 hours gives 180000000 ms.
        order.setDate(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
        order.setEor(eor);
        order.setBusinessPremiseId(deviceId);
        order.setElectronicDeviceId(deviceId);
        OrderStore.Factory.getStore(activity).saveOrder(order);
    }

    private void consume(FiscalizationEvent event) {
        new FiscalizationEventConsumer(activity, new FiscalizationEventConsumer.FiscalizationEventConsumerListener() {
            @Override public void onFiscalizationSuccess() { outcome.set("ok"); }
            @Override public void onFiscalizationFail() { outcome.set("fail"); }
        }).CunsumeEvent(event);
    }

    @Test
    public void anInvoiceOverFortyEightHoursBlocksTheTill() throws Exception {
        // Invoice 1 is 50 hours old with no EOR, 2 is one hour old with no EOR, 3 already has an
        // EOR, and 4 belongs to device TEST. The expected counts say only 1 and 2 are unfiscalized
        // and only 1 is past 48 hours.
        invoice("1", 50, null, "BLAG1");
        invoice("2", 1, null, "BLAG1");
        invoice("3", 60, "eor-3", "BLAG1");
        invoice("4", 70, null, "TEST");

        FiscalizationEvent event = FiscalizationService.checkAndHandleUnfiscalizedInvoices(activity);
        assertEquals(1, event.overdue.size());
        assertEquals(2, event.unfiscallized.size());

        consume(event);
        // The overdue case ends its message with the till being blocked, and its single button
        // leads back to the entry screen.
        assertTrue(dialogMessage().endsWith("Nadaljna uporaba blagajne ni mogoča!"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The start is posted, so the looper is run until an intent appears;
        // FLAG_ACTIVITY_CLEAR_TASK drops the till's screens from the task.
        waitFor("the entry screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void recentInvoicesAreListedWithTheTimeLeft() throws Exception {
        // Two hours old leaves 46 hours to the limit, minus the few milliseconds between saving
        // and checking. The text therefore shows 45 hours and 59 minutes.
        invoice("7", 2, null, "BLAG1");

        consume(FiscalizationService.checkAndHandleUnfiscalizedInvoices(activity));

        assertTrue(dialogMessage().contains("7 - še 45 ur, 59 minut"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button reports failure through the listener after the looper runs.
        waitFor("the listener", () -> outcome.get().equals("fail"));
    }

    @Test
    public void nothingPendingOrAFailedCheckIsReported() throws Exception {
        // With no invoices the consumer reports success at once, without a dialog or a looper run.
        consume(FiscalizationService.checkAndHandleUnfiscalizedInvoices(activity));
        assertEquals("ok", outcome.get());

        // An event built from an exception reports failure to the listener right away, while its
        // error dialog only appears once the looper runs.
        consume(new FiscalizationEvent(new IllegalStateException("baza")));
        assertEquals("fail", outcome.get());
        waitFor("the error", () -> dialogMessage().startsWith("Pri preverjanju fiskaliziranih računov je prišlo do napake."));
    }

    @Test
    public void theBatchDoesNotHoldTheUiThreadWhileOrdersAreFiscalized() throws Exception {
        // The latch is counted down only after fiscallizeOrders has returned. getEor waits up to 3
        // seconds for it and records whether it arrived. If the EOR were read on the calling
        // thread, the wait would time out and record false.
        CountDownLatch returned = new CountDownLatch(1);
        AtomicReference<Boolean> returnedFirst = new AtomicReference<>();
        OrderViewModel order = new OrderViewModel() {
            @Override public String getEor() {
                try {
                    returnedFirst.compareAndSet(null, returned.await(3, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getEor();
            }
        };
        order.setBusinessPremiseId("TEST");
        order.setElectronicDeviceId("TEST");

        new BatchFiscallizeOrders(activity).fiscallizeOrders(Collections.singletonList(order));
        returned.countDown();

        // The summary dialog appears once the batch has finished the order.
        waitFor("the summary", () -> dialogMessage().equals("Preostali računi so bili uspešno fiskalizirani."));
        // true means getEor ran only after fiscallizeOrders had returned to this thread.
        assertTrue(returnedFirst.get());
    }
}
