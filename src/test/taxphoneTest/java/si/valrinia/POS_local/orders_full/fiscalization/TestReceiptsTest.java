/*
 * Runs test issuing end to end on one till. The settings card switches it on, two scans are
 * invoiced with different payment methods and printed to a shadowed Bluetooth printer, and the X
 * report sums them per method. Closing the till then backs up to the file-store server, and the Z
 * list counts one report. printer() runs first, so the receipt header, printer type and bonded
 * device are stored before the till is built. menu(), invoice() and label() carry out the clicks
 * in the order the screens need. setUp logs in on table 1 and creates the account that is stored
 * as the API key.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.TestSupport.waitFor;
import static si.valrinia.POS_local.common.cards.CardScreens.idle;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.obracun.ZObracunActivity;
import si.valrinia.POS_local.obracun.ZObracunPreviewActivity;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillFixture;
import si.valrinia.POS_local.till.TillScreen;
import si.valrinia.POS_local.till.overflow.TillSidePanel;

/** The test build: test receipts from the till, printed and stored, the X report, closing the till, the Z list. */
@RunWith(RobolectricTestRunner.class)
public class TestReceiptsTest {

    private static final String ACCOUNT = "12345678_geslo";

    private TillActivity till;
    private FileStoreServer server;

    @Before
    public void logIn() throws Exception {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        server = TestSupport.fileStore();
        server.createAccount(ACCOUNT);
        GPersistentApiKey.Set(ACCOUNT);
    }

    @After
    public void logOut() {
        server.stop();
        TillFixture.logOut();
    }

    /** A paired Bluetooth printer with the receipt header set; returns what it is sent. */
    private static ByteArrayOutputStream printer() throws IOException {
        Map<String, String> header = new HashMap<>();
        header.put("Ime podjetja", "Kavarna Šum");
        header.put("Naslov", "Glavna 1");
        header.put("Poštna številka", "1000");
        header.put("Mesto", "Ljubljana");
        // The header map is stored under the renderer's invoice header key.
        PersistentMap.Set(ADocumentRenderer.PERSIST_INVOICE_HEADER, header);
        GPersistentString.Set(PrinterType.KEY, PrinterType.BLUETOOTH);
        // The permission is granted so Bluetooth calls that need it are allowed under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the device bonded so the device can be offered and chosen as
        // a printer. The printer setting below stores the same address.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:71");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        GPersistentString.Set("printer", "00:11:22:33:44:71");
        // Bytes written to the device's RFCOMM socket arrive on this sink. The test later reads
        // the returned buffer inside synchronized(printed).
        InputStream paper = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        return TestSupport.drain(paper);
    }

    /** The view under root showing exactly this text, or null. */
    private static TextView label(View root, String text) {
        // Depth-first search in child order, so the first match wins. Callers click the result
        // directly, so a missing label ends in a NullPointerException.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = label(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View dialog() {
        // Decor view of the most recently shown dialog.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens an entry of the till's side menu; returns the screen it starts, if any. */
    private Intent menu(String entry) {
        // The entry is looked up only inside TillSidePanel, so the same text elsewhere on the till
        // is never clicked. When the entry opens a dialog instead of a screen, the returned intent
        // is null.
        label(till.findViewById(R.id.till_root), "☰").performClick();
        label(TestSupport.find(till.findViewById(R.id.till_root), TillSidePanel.class), entry).performClick();
        idle();
        return shadowOf(till).getNextStartedActivity();
    }

    /** Scans the article, then Račun on Seznam, paid with the payment method in that row. */
    private void invoice(String barcode, int paymentRow) {
        EditText gun = till.findViewById(R.id.till_barcode_gun);
        gun.setText(barcode);
        // IME_ACTION_DONE on the barcode field is what adds the scanned article.
        gun.onEditorAction(EditorInfo.IME_ACTION_DONE);
        till.showScreen(TillScreen.SEZNAM);
        idle();
        label(till.findViewById(R.id.till_root), "Račun").performClick();
        idle();
        ListView methods = TestSupport.find(dialog(), ListView.class);
        // The row index serves as both position and id. Row 0 pays with Gotovina and row 1 with
        // Kartica, as the assertions below check.
        methods.performItemClick(methods.getChildAt(paymentRow), paymentRow, paymentRow);
        label(dialog(), "Potrdi").performClick();
    }

    private static boolean printedOnce(List<OrderViewModel> receipts, int count) {
        // True once exactly count orders exist and the last one has copy number 1. For example,
        // after the first invoice there is 1 order, and its copy number becomes 1 once printed. A
        // null copy number gives false.
        return receipts.size() == count && Integer.valueOf(1).equals(receipts.get(count - 1).getStevilkaKopije());
    }

    @Test
    public void testReceiptsArePrintedReportedAndTheTillClosesWithoutFurs() throws Exception {
        ByteArrayOutputStream printed = printer();
        till = Robolectric.buildActivity(TillActivity.class).setup().get();
        idle();
        NastavitveActivity settings = Robolectric.buildActivity(NastavitveActivity.class, menu("Nastavitve")).setup().get();
        // Tapping this card switches on test issuing before the first scan.
        tap(settings, "Testno izdajanje računov (TEST-TEST)");

        OrderStore store = OrderStore.Factory.getStore(till);
        invoice("3830001", 0);
        waitFor("the first receipt printed", () -> printedOnce(store.getAllOrders(), 1));
        invoice("3830201", 1);
        waitFor("the second receipt printed", () -> printedOnce(store.getAllOrders(), 2));
        List<OrderViewModel> receipts = store.getAllOrders();
        assertEquals("Gotovina", receipts.get(0).getPaymentMethod());
        assertEquals("Kartica", receipts.get(1).getPaymentMethod());
        for (OrderViewModel receipt : receipts) assertTrue(TestIssuing.isTestRacun(receipt));
        String paper;
        // The printer bytes are decoded as IBM852 so the accented text compares as written.
        synchronized (printed) { paper = printed.toString("IBM852"); }
        // Splitting on the marker gives one more piece than there are occurrences. For example,
        // "aXbXc" gives 3 pieces, so 2 receipts.
        assertEquals(paper, 2, paper.split("TESTNI RAČUN").length - 1);

        ZObracunPreviewActivity x = Robolectric.buildActivity(ZObracunPreviewActivity.class, menu("X obračun")).setup().get();
        idle();
        String report = ((TextView) x.findViewById(R.id.tvDocument)).getText().toString();
        // (?s) lets .* cross line breaks. The Gotovina total of 1,20 must come before the Kartica
        // total of 3,50, with either decimal separator.
        assertTrue(report, report.matches("(?s).*Gotovina\\s+1[.,]20.*Kartica\\s+3[.,]50.*"));

        // Closing the till asks for confirmation in a dialog and starts no screen.
        assertEquals(null, menu("Zaključi blagajno"));
        label(dialog(), "DA").performClick();
        // The backup runs asynchronously, so the account is polled until a file appears under
        // Backups/.
        waitFor("the backup on the data server", () -> server.files(ACCOUNT).stream().anyMatch(f -> f.startsWith("Backups/")));
        ZObracunActivity zList = Robolectric.buildActivity(ZObracunActivity.class, menu("Z obračuni")).setup().get();
        idle();
        assertEquals("1", ((TextView) zList.findViewById(R.id.orderCounter)).getText().toString());
    }
}
