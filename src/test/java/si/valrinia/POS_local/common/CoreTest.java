/*
 * Exercises the shared core classes the way the screens call them, using plain activities built by
 * Robolectric. It covers the till's login guard, the locks on imported records under service mode,
 * storno references, and FURS XML defaults. It also covers operator rights and passwords,
 * tax-number check digits, and the dialog helpers. Dialog tests find their widgets by walking the
 * dialog window's view tree, click, then run the main looper so posted callbacks reach the lists
 * they inspect. tearDown switches service mode off because it is a static switch that would
 * otherwise carry into later tests.
 */
package si.valrinia.POS_local.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import si.valrinia.POS_local.BiroboxAlertDialogPrompt;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.till.TillActivity;

/** The shared core classes as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @After
    public void tearDown() {
        ServiceMode.switchOff();
    }

    /**
     * A fresh activity serves as the context for stores and as the owner of the dialogs.
     */
    private static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tillWithoutLoginGoesBackToEntry() {
        // As after the process was restarted: the login lived only in memory.
        GGlobals.vpisaniOperater = null;
        EntryActivity.fetchAndStoreSifrant = null;
        TillActivity till = Robolectric.buildActivity(TillActivity.class).setup().get();

        // The till starts the entry screen while it is being created; getNextStartedActivity
        // returns that intent.
        Intent started = shadowOf(till).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), started.getComponent().getClassName());
        // Only the two flags are masked out, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(till.isFinishing());
    }

    @Test
    public void importedRecordsAreLockedOutsideServiceMode() {
        // Articles and partners are recorded as imported, which locks adding and editing outside
        // service mode.
        Provisioning.record(EnumSet.of(ProvisionedItem.ARTICLES, ProvisionedItem.PARTNERS));
        SifrantLocks locks = SifrantLocks.current();
        assertFalse(locks.canAddArticles());
        assertFalse(locks.canEditArticles());
        // Passing true lets a partner be edited even while imported partners are locked;
        // canRenameArticle(false) is allowed in the same state.
        assertFalse(locks.canEditPartner(false));
        assertTrue(locks.canEditPartner(true));
        assertFalse(locks.canDeleteArticle(true));
        assertTrue(locks.canRenameArticle(false));

        // The code dialog's flag and ServiceMode are one switch.
        ServiceModeDialog.isServiceModeActive = true;
        // Setting the dialog's static flag turns ServiceMode on with no other call.
        assertTrue(ServiceMode.isOn());
        // Read again after the switch, so these checks see service mode on and every lock lifted.
        locks = SifrantLocks.current();
        assertTrue(locks.canAddArticles());
        assertTrue(locks.canEditPartner(false));
        assertTrue(locks.canDeleteArticle(true));
        assertTrue(locks.canRenameArticle(true));

        ServiceMode.switchOff();
        assertFalse(ServiceModeDialog.isServiceModeActive);
        // With nothing recorded as imported, articles can be edited again, but
        // canDeleteArticle(true) stays refused outside service mode.
        Provisioning.record(new HashSet<ProvisionedItem>());
        assertTrue(SifrantLocks.current().canEditArticles());
        assertFalse(SifrantLocks.current().canDeleteArticle(true));
    }

    private static OrderViewModel document(String type, String number, String payment) throws Exception {
        OrderViewModel order = new OrderViewModel();
        order.setDocumentType(type);
        order.setInvoiceNumber(number);
        order.setPaymentMethod(payment);
        order.setBusinessPremiseId("P1");
        order.setElectronicDeviceId("E1");
        // The date string is read as year-month-day with a 24-hour time.
        order.setDateString("2026-03-04 10:20:30");
        return order;
    }

    @Test
    public void stornoNamesItsOriginalAndFindsItInTheStore() throws Exception {
        // An invoice's identifier joins premise, device and number as "P1-E1-15", and its time
        // prints day first. A delivery note gives only its number, without the minus sign.
        StornoReference invoice = StornoReference.of(document("racun", "15", "Gotovina"));
        assertEquals("P1-E1-15", invoice.identifier());
        assertEquals("04.03.2026 10:20:30", invoice.issuedAtText());
        assertEquals("12", StornoReference.of(document("dobavnica", "-12", "Dobavnica")).identifier());

        Activity activity = screen();
        // The original is saved first, so fill can find invoice 15 by the number the storno names.
        OrderStore.Factory.getStore(activity).saveOrder(document("racun", "15", "Gotovina"));
        OrderViewModel storno = document("racun", "16", "Gotovina");
        storno.setIsStornoInvoice(true);
        storno.setOriginalOfStorno_InvoiceNumber("15");
        StornoReference.fill(activity, storno);
        assertEquals("P1-E1-15", storno.getStornoReference().identifier());
    }

    @Test
    public void fursXmlOfAnOrderReadBackWithoutItIsEmpty() {
        // A fresh view model stands for an order read back without XML; copying its getters into
        // another must give "" rather than null.
        OrderViewModel stored = new OrderViewModel();
        OrderViewModel order = new OrderViewModel();
        order.setXmlFursRequest(stored.getXmlFursRequest());
        order.setXmlFursResponse(stored.getXmlFursResponse());
        assertEquals("", order.getXmlFursRequest());
        assertEquals("", order.getXmlFursResponse());
    }

    @Test
    public void operatorRightsComeFromTheStoreUnlessAdmin() {
        Activity activity = screen();
        OperatorStore store = OperatorStore.Factory.getStore(activity);
        long id = store.insert(OperatorRecord.local("ana", "1234", "", false));
        // STORNO is withheld from this operator only; other rights stay granted.
        store.setWithheldPermissions(id, new HashSet<>(Arrays.asList(Permission.STORNO.key)));

        // The last argument marks an admin. false applies the withheld rights, while true grants
        // everything, even to the same user.
        Permissions.loadFor(activity, "ana", false);
        assertFalse(Permissions.allows(Permission.STORNO));
        assertTrue(Permissions.allows(Permission.SIFRANTI));
        Permissions.loadFor(activity, "ana", true);
        assertTrue(Permissions.allows(Permission.STORNO));
        Permissions.loadFor(activity, "ana", false);
        // forget clears the loaded rights, after which every permission is allowed again.
        Permissions.forget();
        assertTrue(Permissions.allows(Permission.STORNO));
    }

    @Test
    public void anOperatorPasswordIsStoredOnlyAsItsHash() {
        OperatorStore store = OperatorStore.Factory.getStore(screen());
        store.insert(OperatorRecord.local("bor", "4321", "", false));
        // findActive hands back no password, while verifyLocalPassword still accepts the right
        // one, so the check compares against what is stored instead.
        assertNull(store.findActive("bor").getPassword());
        assertTrue(store.verifyLocalPassword("bor", "4321"));
    }

    @Test
    public void aUsernameWithAnUnderscoreFindsOnlyItsOwnOperator() {
        OperatorStore store = OperatorStore.Factory.getStore(screen());
        // axb is inserted first. If the lookup treated the underscore as an SQL LIKE wildcard, it
        // could match axb, whose password differs.
        store.insert(OperatorRecord.local("axb", "1111", "", false));
        store.insert(OperatorRecord.local("a_b", "2222", "", false));
        assertTrue(store.verifyLocalPassword("a_b", "2222"));
    }

    @Test
    public void anOperatorIdIsLookedUpByUsernameWithinItsOrigin() {
        OperatorStore store = OperatorStore.Factory.getStore(screen());
        // The same username is looked up within an origin, so "valrinia" finds nothing for a local
        // operator.
        long id = store.insert(OperatorRecord.local("nina", "1111", "", false));
        assertEquals(Long.valueOf(id), store.idOf("nina", "local"));
        assertNull(store.idOf("nina", "valrinia"));
    }

    @Test
    public void taxNumberNeedsItsCheckDigit() {
        // Surrounding spaces are trimmed. A wrong last digit or seven digits are rejected, and an
        // empty value passes only isValidOrEmpty.
        assertTrue(DavcnaStevilka.isValid(" 12345679 "));
        assertFalse(DavcnaStevilka.isValid("12345678"));
        assertFalse(DavcnaStevilka.isValid("1234567"));
        assertTrue(DavcnaStevilka.isValidOrEmpty(""));
    }

    @Test
    public void paymentMethodDropdownHandsOnTheChosenName() {
        Activity activity = screen();
        List<String> chosen = new ArrayList<>();
        new MySimplePositiveDropdownDialog(activity, "Izberite način plačila:",
                new String[]{"Gotovina", "Kartica", "TRR"}, chosen::add).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = findView(dialog, android.widget.ListView.class);
        // Position 1 selects "Kartica"; the name reaches the callback only after "Potrdi" is
        // clicked and the looper runs.
        list.performItemClick(null, 1, 1);
        findButton(dialog, "Potrdi").performClick();
        idle();
        assertEquals(Arrays.asList("Kartica"), chosen);
    }

    @Test
    public void progressIsOneDialogClosedFromAnyThread() throws Exception {
        Activity activity = screen();
        ApplicationStatusDisplayer.progressOpen(activity, "Nalagam", "Arhiviram...");
        Dialog first = ShadowDialog.getLatestDialog();
        // Opening shows one dialog right away on the calling UI thread.
        assertTrue(first.isShowing());

        // Close, then open again, from a worker thread: the second dialog stays.
        Thread worker = new Thread(() -> {
            ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
            ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", "Obnavljam...");
        });
        worker.start();
        // join makes both posts land before idle runs them in order, so the first dialog closes
        // and the reopened one stays.
        worker.join();
        idle();
        assertFalse(first.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());

        // progressClose called straight from a worker still closes the dialog once the looper
        // runs.
        Thread closer = new Thread(ApplicationStatusDisplayer::progressClose);
        closer.start();
        closer.join();
        idle();
        assertFalse(second.isShowing());
        // A second close with no dialog open must not throw.
        ApplicationStatusDisplayer.progressClose();
    }

    @Test
    public void warningRunsItsFollowUpOnceClosedAndErrorsFallBackToTheException() {
        Activity activity = screen();
        List<String> done = new ArrayList<>();
        // The follow-up runs only when the warning is closed, not when it is shown.
        Utility.showWarningDialog(activity, "Tiskalnik ni dosegljiv.", () -> done.add("fail"));
        assertTrue(done.isEmpty());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("fail"), done);

        // With a null message, the error dialog shows the exception's text instead.
        Utility.showErrorDialog(activity, null, new IllegalStateException("brez glave"));
        assertTrue(((android.widget.TextView) latestAlert().findViewById(android.R.id.message)).getText().toString()
                .contains("brez glave"));
    }

    @Test
    public void promptRunsTheActionOnlyOnYes() {
        Activity activity = screen();
        List<String> done = new ArrayList<>();
        // Only the positive button runs the action; the negative one, captioned "Ne", closes the
        // prompt without calling it.
        new BiroboxAlertDialogPrompt().show(activity, "Ali se želite vrniti na vpisno okno?", "", "", "",
                () -> { done.add("yes"); return null; });
        AlertDialog dialog = latestAlert();
        assertEquals("Ne", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(done.isEmpty());

        new BiroboxAlertDialogPrompt().show(activity, "?", "", "", "", () -> { done.add("yes"); return null; });
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("yes"), done);
    }

    @Test
    public void textDialogHandsOnWhatWasTyped() {
        Activity activity = screen();
        List<String> typed = new ArrayList<>();
        new MySimplePositiveDialog(activity, "Superuser login", InputType.TYPE_CLASS_TEXT, typed::add).show();
        AlertDialog dialog = latestAlert();
        EditText input = findEditText(dialog);
        // Whatever is in the field when the positive button is clicked is handed on, and only
        // after the looper runs.
        input.setText("20260309");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("20260309"), typed);
    }

    private static EditText findEditText(Dialog dialog) {
        return findView(dialog, EditText.class);
    }

    /**
     * Matches buttons by caption across every view of the dialog's window, not only the standard
     * button slots.
     */
    private static android.widget.Button findButton(Dialog dialog, String text) {
        for (android.view.View v : views(dialog))
            if (v instanceof android.widget.Button && text.equals(((android.widget.Button) v).getText().toString()))
                return (android.widget.Button) v;
        throw new AssertionError("no button " + text);
    }

    private static <V> V findView(Dialog dialog, Class<V> type) {
        for (android.view.View v : views(dialog))
            if (type.isInstance(v)) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Breadth-first walk that appends children while it reads the list. The index loop lets the
     * list grow during the walk, where an iterator would throw ConcurrentModificationException.
     */
    private static List<android.view.View> views(Dialog dialog) {
        List<android.view.View> all = new ArrayList<>();
        all.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            android.view.View v = all.get(i);
            if (v instanceof android.view.ViewGroup)
                for (int c = 0; c < ((android.view.ViewGroup) v).getChildCount(); c++)
                    all.add(((android.view.ViewGroup) v).getChildAt(c));
        }
        return all;
    }
}
