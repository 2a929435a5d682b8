/*
 * Exercises the saved lists screen and the document previews against a local FileStoreServer
 * account. setUp logs in, selects table 1, provisions every item, starts the server, creates the
 * account and installs a BiroboxDataAccessor as the shared data accessor. Each test saves orders
 * through Orders.save, opens a screen under Robolectric and drives it with taps and button clicks.
 * It then checks the order store, the files that reached the server, and the dialogs or started
 * intents.
 */
package si.valrinia.POS_local.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.export.cumulative.DocumentPreviewActivity;
import si.valrinia.POS_local.export.cumulative.VsiRacuniActivity;
import si.valrinia.POS_local.order_finishing.Orders;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.till.TillFixture;

/** The saved lists screen (Naročila), its export and the document previews. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * The same key creates the server account, builds the accessor and lists the uploaded files,
     * so all three must agree.
     */
    private static final String KEY = "12345678_geslo";
    private AppCompatActivity host;
    private FileStoreServer server;

    @Before
    public void setUp() throws Exception {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        Provisioning.record(EnumSet.allOf(ProvisionedItem.class));
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        server = FileStoreServer.start();
        server.createAccount(KEY);
        // The accessor hands itself to the callback, and the one-element array captures it.
        // built[0] is read straight after the constructor, so this set-up relies on the callback
        // having run by then.
        IDataAccessor[] built = new IDataAccessor[1];
        new BiroboxDataAccessor(KEY, accessor -> built[0] = accessor);
        DataAccessorSingleton.setInstance(built[0]);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so stopping it here keeps accounts and files
        // from leaking into the next test.
        server.stop();
    }

    /**
     * Runs every task already queued on the paused main looper, such as list loading or dialog
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A single tap on a row, confirmed once the double-tap time has passed. */
    private static void tap(View row) {
        // Down and up at the same point, 10 ms apart, form a tap. idleFor then advances the looper
        // clock past the double-tap timeout by 100 ms, so the delayed single-tap confirmation
        // actually runs.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    private ExportActivity open() {
        // idle() lets the list's loading work finish before callers read rows or the counter.
        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class).setup().get();
        idle();
        return screen;
    }

    private static List<OrderViewModel> stored(ExportActivity screen) {
        // Reads the store afresh on every call, so waitFor predicates see the export flags change.
        return OrderStore.Factory.getStore(screen).getAllOrders();
    }

    @Test
    public void aSelectedListIsExportedAndMarked() throws Exception {
        Orders.save(host, "", "3830001");
        Orders.save(host, "", "3830201");
        ExportActivity screen = open();
        ListView list = screen.findViewById(R.id.listViewOrders);
        // Two saved lists give a counter of 2.
        assertEquals("2", ((TextView) screen.findViewById(R.id.orderCounter)).getText().toString());

        // Row 0 shows the newest list, which sits at store index 1. Tapping it and exporting must
        // therefore mark index 1 while index 0 stays unexported.
        tap(list.getChildAt(0));
        screen.findViewById(R.id.btnExport).performClick();
        TestSupport.waitFor("the export", () -> stored(screen).get(1).getExported());

        assertFalse("only the selected, newest list", stored(screen).get(0).getExported());
        List<String> files = server.files(KEY);
        // Exactly one file is uploaded, and its text carries only the selected list's article
        // 3830201.
        assertEquals(1, files.size());
        assertEquals("[[[1]]]||3830201,3.50,1,;", new String(server.get(KEY, files.get(0)), "UTF-8"));
        assertTrue(TestSupport.dialogMessage().startsWith("Izvoz uspešen"));
    }

    @Test
    public void afterAnExportAndADeleteTheRowsStillNameTheirLists() throws Exception {
        Orders.save(host, "", "3830001");
        Orders.save(host, "", "3830201");
        ExportActivity screen = open();
        ListView list = screen.findViewById(R.id.listViewOrders);
        tap(list.getChildAt(0));
        screen.findViewById(R.id.btnExport).performClick();
        TestSupport.waitFor("the export", () -> stored(screen).get(1).getExported());
        // The selection is cleared only when the screen reloads. Waiting for that keeps the next
        // tap from toggling a stale selection.
        TestSupport.waitFor("the refresh", () -> screen.eaview.adapter.selectedItemIndices.isEmpty());

        tap(list.getChildAt(0));
        // After the export, row 0 is deleted, the deletion is confirmed, and one list remains in
        // the store.
        screen.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, stored(screen).size());
        tap(list.getChildAt(0));
        screen.findViewById(R.id.btnExport).performClick();

        // The remaining list is store index 0. Its export flag being set proves that row 0 now
        // maps to it after the deletion, and a second file appears on the server.
        TestSupport.waitFor("the second export", () -> stored(screen).get(0).getExported());
        assertEquals(2, server.files(KEY).size());
    }

    @Test
    public void theSavedListPreviewShowsItsLines() throws Exception {
        // One saved list with two articles, opened by its id passed as an int extra. The preview
        // text must name both articles.
        OrderViewModel order = Orders.save(host, "", "3830001", "3830201");
        Intent intent = new Intent(host, NarociloPreviewActivity.class)
                .putExtra(NarociloPreviewActivity.EXTRA_ORDER_ID, order.getId().intValue());
        NarociloPreviewActivity preview = Robolectric.buildActivity(NarociloPreviewActivity.class, intent).setup().get();

        String text = ((TextView) preview.findViewById(R.id.tvDocument)).getText().toString();
        assertTrue(((TextView) preview.findViewById(R.id.tvDocumentTitle)).getText().toString().startsWith("Naročilo"));
        assertTrue(text, text.contains("Kava"));
        assertTrue(text, text.contains("Torta"));
    }

    @Test
    public void aTestInvoiceIsShownPrintedButNeverExported() throws Exception {
        // An order issued with the test issuing data and cash payment. The preview title carries
        // its invoice number, and the body carries the payment line and the test-invoice marker.
        OrderViewModel order = Orders.save(host, TestIssuing.data(), "Gotovina", "3830001");
        Intent intent = new Intent(host, DocumentPreviewActivity.class)
                .putExtra(DocumentPreviewActivity.EXTRA_ORDER_ID, order.getId().intValue());
        DocumentPreviewActivity preview = Robolectric.buildActivity(DocumentPreviewActivity.class, intent).setup().get();
        String text = ((TextView) preview.findViewById(R.id.tvDocument)).getText().toString();

        assertEquals("Račun #" + order.getInvoiceNumber(), ((TextView) preview.findViewById(R.id.tvDocumentTitle)).getText().toString());
        assertTrue(text, text.contains("Vrsta plačila: Gotovina"));
        assertTrue(text, text.contains("TESTNI RAČUN"));

        preview.findViewById(R.id.btnTiskaj).performClick();
        // Printing starts ADocumentRenderer asynchronously with the lines in contentToPrint. Those
        // lines must include the test marker too.
        TestSupport.waitFor("the print", () -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent print = shadowOf(preview).getNextStartedActivity();
        assertEquals(ADocumentRenderer.class.getName(), print.getComponent().getClassName());
        assertTrue(print.getStringArrayListExtra("contentToPrint").contains("TESTNI RAČUN"));

        // Exporting a test invoice is refused with a dialog, and nothing is uploaded.
        preview.findViewById(R.id.btnIzvozi).performClick();
        idle();
        assertEquals("Testni račun (TEST-TEST) se ne izvaža v Valrinia.", TestSupport.dialogMessage());
        assertTrue(server.files(KEY).isEmpty());
    }

    @Test
    public void theInvoiceRegisterListsTheYearsInvoicesAndOpensOne() throws Exception {
        Orders.save(host, "Gotovina", "3830001");
        OrderViewModel newest = Orders.save(host, "Kartica", "3830201");
        VsiRacuniActivity register = Robolectric.buildActivity(VsiRacuniActivity.class).setup().get();
        idle();
        // The register puts its RecyclerView as the first child of listContainer.
        RecyclerView list = (RecyclerView) ((ViewGroup) register.findViewById(R.id.listContainer)).getChildAt(0);

        assertEquals("Pregled računov", ((TextView) register.findViewById(R.id.tvListTitle)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        // Robolectric gives the RecyclerView no size, so it creates no row views until it is
        // measured and laid out. Only then does getChildAt(0) return a row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 0 is the newest invoice. Clicking it must open DocumentPreviewActivity with that
        // order's id, and the -1 default would show a missing extra.
        list.getChildAt(0).performClick();

        Intent opened = shadowOf(register).getNextStartedActivity();
        assertEquals(DocumentPreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals((int) newest.getId(), opened.getIntExtra(DocumentPreviewActivity.EXTRA_ORDER_ID, -1));
    }
}
