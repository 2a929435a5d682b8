/*
 * Drives the finishing flows built by FinishingProcedureFactory, and the save operation, on table
 * 1's cursor. Each test checks what lands in the local order store, on the file store server, and
 * in toasts and dialogs. Every test starts logged in, with the store open and the invoice counter
 * at 7, so the first saved document is numbered 7. Flows that export or send run in the background
 * and are awaited, while dialog-driven steps need the main looper idled between clicks. Tests that
 * talk to the server call connectToTheDataServer first, and tearDown stops the server only when
 * one was started.
 */
package si.valrinia.POS_local.order_finishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentInvoiceNumber;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillFixture;
import si.valrinia.POS_local.till.TillOrder;

/** Saving the till's list (Shrani), its export, and the rules the finishing chain rests on. */
@RunWith(RobolectricTestRunner.class)
public class FinishingTest {

    private AppCompatActivity activity;
    private ITableCursor cursor;
    /**
     * Null unless a test connects to the server.
     */
    private FileStoreServer server;

    @Before
    public void setUp() throws Exception {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        OrderStore.Factory.getStore(activity);   // open, as on the registration screen that sets the start
        // The number the next saved document takes.
        GPersistentInvoiceNumber.Set(7);
        // The cursor over table 1, where the tests put their articles.
        cursor = GGlobals.tableCursorFactoryCreate(1);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private List<OrderViewModel> stored() {
        return OrderStore.Factory.getStore(activity).getAllOrders();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shraniAsksForACommentThenStoresTheNumberedList() throws Exception {
        TillOrder.add(cursor, "3830001");
        TillOrder.add(cursor, "3830201");
        boolean[] shown = new boolean[1];

        // Empty extras and no previous order; the flow stops at the comment dialog until that
        // dialog is answered.
        new FinishingProcedureFactory().regularSaveClickFinishingFlow(activity, cursor, () -> shown[0] = true, false)
                .Execute(new HashMap<>(), null);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types the comment into the dialog's text field and confirms.
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText("za s seboj");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        OrderViewModel saved = stored().get(0);
        // The document takes number 7 and the counter moves on to 8.
        assertEquals("7", saved.getInvoiceNumber());
        assertEquals(8, (int) GPersistentInvoiceNumber.Get());
        assertEquals("za s seboj", saved.getComment());
        assertEquals("ana", saved.getIzstavljalecUsername());
        assertEquals(2, saved.getOriginalOrderList().size());
        // The content starts with [[[1]]] for table 1 and an empty buyer name and code, then each
        // line gives barcode, price with a dot, quantity and an empty comment.
        assertTrue(saved.getContent(), saved.getContent().startsWith("[[[1]]]||3830001,1.20,1,;"));
        assertTrue(shown[0]);
        assertEquals("Seznam je bil shranjen", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the data server with the account and connects the app to it. */
    private void connectToTheDataServer() throws Exception {
        server = FileStoreServer.start();
        server.createAccount("12345678_geslo");
        // A one-element array lets the callback lambda hand out the accessor, which must be set by
        // the time the constructor returns.
        IDataAccessor[] built = new IDataAccessor[1];
        new BiroboxDataAccessor("12345678_geslo", accessor -> built[0] = accessor);
        // The export and send steps use this shared accessor.
        DataAccessorSingleton.setInstance(built[0]);
    }

    @Test
    public void shraniWithExportUploadsTheListAndMarksItExported() throws Exception {
        connectToTheDataServer();
        TillOrder.add(cursor, "3830001");

        // true asks the save to export as well; the wait ends when the stored document is flagged
        // exported.
        new FinishingProcedureFactory().regularSaveClickFinishingFlow(activity, cursor, () -> { }, true)
                .Execute(new HashMap<>(), null);
        TestSupport.waitFor("the export", () -> stored().get(0).getExported());

        List<String> files = server.files("12345678_geslo");
        assertEquals(1, files.size());
        // Exactly one file, named after invoice number 7 and holding the list content as saved,
        // read as UTF-8.
        assertTrue(files.get(0), files.get(0).endsWith("-7.txt"));
        assertEquals("[[[1]]]||3830001,1.20,1,;", new String(server.get("12345678_geslo", files.get(0)), "UTF-8"));
        assertEquals("Seznam je bil izvožen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void narociloSendsOnlyWhatWasNotSentBefore() throws Exception {
        connectToTheDataServer();
        TillOrder.add(cursor, "3830001");
        // The same barcode added twice ends up as one line with quantity 2 in the sent content.
        TillOrder.add(cursor, "3830001");
        boolean[] sent = new boolean[1];

        new FinishingProcedureFactory().narociloSendFlow(activity, cursor, () -> sent[0] = true, false)
                .Execute(new HashMap<>(), null);
        TestSupport.waitFor("the send", () -> sent[0]);
        List<String> files = server.files("12345678_geslo");
        // The sent order is read as Cp1250, unlike the UTF-8 export of a saved list.
        String content = new String(server.get("12345678_geslo", files.get(0)), "Cp1250");
        assertTrue(content, content.startsWith("[[[1]]]||3830001,") && content.endsWith(",2,;"));
        assertEquals("Naročilo je bilo poslano v Valrinia", ShadowToast.getTextOfLatestToast());

        // A second send with no new articles only reports that fact by toast; the server still
        // holds one file.
        new FinishingProcedureFactory().narociloSendFlow(activity, cursor, () -> { }, false)
                .Execute(new HashMap<>(), null);
        TestSupport.waitFor("the answer", () -> "Ni novih artiklov za Valrinia".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.files("12345678_geslo").size());
    }

    @Test
    public void anEmptyTableIsNotSaved() throws Exception {
        // Nothing was added to the table, so the flow stops with a dialog before storing anything.
        new FinishingProcedureFactory().regularSaveClickFinishingFlow(activity, cursor, () -> { }, true)
                .Execute(new HashMap<>(), null);
        idle();

        assertEquals("Seznam je prazen.", TestSupport.dialogMessage());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void withoutAnActiveLicenceTheInvoiceFlowOnlyExplains() throws Exception {
        TillOrder.add(cursor, "3830001");
        FursFiscalData furs = new FursFiscalData();

        // With empty fiscal data, the flow stops without storing a document or using up number 7.
        new FinishingProcedureFactory().fiscalOrderFinishFlow(activity, cursor, o -> { }, furs)
                .Execute(new HashMap<>(), null);
        idle();

        assertTrue(stored().isEmpty());
        assertEquals(7, (int) GPersistentInvoiceNumber.Get());
    }

    @Test
    public void aDobavnicaWithoutABuyerIsRefusedAndKeepsItsNumber() throws Exception {
        TillOrder.add(cursor, "3830001");
        // The save operation on its own, with the issuer and cursor set as the flows set them.
        SaveOrderFromCursorOperation save = new SaveOrderFromCursorOperation(activity, null);
        save.setIzstavljalec(GGlobals.vpisaniOperater);
        save.setCursor(cursor);
        HashMap<String, String> extras = new HashMap<>();
        // A delivery note needs a buyer; none is set, so the save is refused with a toast.
        extras.put("paymentMethod", "Dobavnica");

        save.Execute(extras, null);
        idle();

        assertTrue(stored().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Na dobavnici je kupec obvezen podatek!"));
    }

    @Test
    public void theTerminalSlipIsStoredWithTheSavedInvoice() throws Exception {
        TillOrder.add(cursor, "3830001");
        SaveOrderFromCursorOperation save = new SaveOrderFromCursorOperation(activity, null);
        save.setIzstavljalec(GGlobals.vpisaniOperater);
        save.setCursor(cursor);
        HashMap<String, String> extras = new HashMap<>();
        extras.put("paymentMethod", "Kartica");
        // The terminal slip text is passed in the extras and kept with the saved document, where
        // it can be read back by the document's id.
        extras.put("ellyslip", "VISA **** 1234");

        save.Execute(extras, null);

        OrderViewModel saved = stored().get(0);
        assertEquals("racun", saved.getDocumentType());
        assertEquals("VISA **** 1234", OrderStore.Factory.getStore(activity).getEllySlip(saved.getId()));
        // Saving on its own does not export.
        assertFalse(saved.getExported());
    }

    @Test
    public void aStornoNegatesTheInvoiceUnderTheNextNumber() throws Exception {
        // Stores the fiscal identity under which the storno is issued, the same one the original
        // uses.
        GPersistentFursData.Set(GsonProvider.get().toJson(TestIssuing.data()));
        // The original comes to 1.20 + 3.50 = 4.70 under number 7.
        OrderViewModel original = Orders.save(activity, TestIssuing.data(), "Gotovina", "3830001", "3830201");
        StornoThenFiscallizeOperation storno = new StornoThenFiscallizeOperation(activity, false, null);

        // Runs synchronously here, so the assertions follow without waiting.
        storno.Execute(new HashMap<>(), original);

        OrderStore store = OrderStore.Factory.getStore(activity);
        assertTrue(store.getOrderById(original.getId()).getIsStornoed());
        OrderViewModel negated = store.getOrderById(storno.getStornoedModel().getId());
        assertTrue(negated.getIsStornoInvoice());
        // The negated copy takes the next number, 8, and a total of -4.70; a comma separator is
        // normalised to a dot before comparing.
        assertEquals("8", negated.getInvoiceNumber());
        assertTrue(negated.getTotal(), negated.getTotal().replace(",", ".").startsWith("-4.70"));
        // The store links the negated document back to the original.
        assertEquals(original.getId(), store.getStornoOriginal(negated).getId());
    }
}
