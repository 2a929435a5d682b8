/*
 * Drives TillActivity under Robolectric through its main jobs on table 1. These are adding
 * articles by tile, scanner and search, and setting a line's quantity and comment. They also cover
 * choosing a buyer, removing, sending and finishing an order, editing and opening tables, and
 * using the side menu. Helpers open the till, switch to a screen and return that screen's fragment
 * view. Others pick line actions from the Seznam dialog and fill in text dialogs. Where builds
 * differ, the expectations branch on Product.
 */
package si.valrinia.POS_local.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.till.TillFixture.all;
import static si.valrinia.POS_local.till.TillFixture.idle;
import static si.valrinia.POS_local.till.TillFixture.text;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentBuyersCodeList;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.order_finishing.NarociloSendSettings;
import si.valrinia.POS_local.order_finishing.NarociloSent;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;
import si.valrinia.POS_local.till.overflow.TillSidePanel;
import si.valrinia.POS_local.till.seznam.SeznamLine;

/** The till window's jobs: screens, adding articles, quantity, comment, finishing, tables, menu. */
@RunWith(RobolectricTestRunner.class)
public class TillTest {

    /**
     * Stays null until open() runs; order() uses that to choose between the till's own cursor and
     * a freshly created one.
     */
    private TillActivity till;

    @Before
    public void logIn() {
        TillFixture.logIn(true);
        // Every test starts on table 1, which order() and NarociloSent.held(1) rely on.
        GPersistentCurrentTable.Set(1);
    }

    @After
    public void logOut() {
        TillFixture.logOut();
    }

    private void open() {
        till = Robolectric.buildActivity(TillActivity.class).setup().get();
        // Idling runs the layout and the work posted during setup before any view is searched.
        idle();
    }

    private View page(TillScreen screen) {
        till.showScreen(screen);
        idle();
        // ViewPager2 tags each page fragment "f" plus its item id. The lookup therefore expects
        // the screen's ordinal as the item id and the page to be created once showScreen has run.
        return till.getSupportFragmentManager().findFragmentByTag("f" + screen.ordinal()).getView();
    }

    /** The current table's order: the till's own cursor once it is open. */
    private ITableCursor order() throws Exception {
        return till != null ? till.getCursor() : GGlobals.tableCursorFactoryCreate(GPersistentCurrentTable.Get());
    }

    /** Puts an article on the current table before the till opens. */
    private void ordered(String code) throws Exception {
        ITableCursor cursor = order();
        TillOrder.add(cursor, code);
        // Flushing writes the line out, so the till opened afterwards finds it on the table.
        cursor.flush();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a line of the order on Seznam and picks one of its actions. */
    private void lineAction(int line, int action) {
        ListView list = all(page(TillScreen.SEZNAM), ListView.class).get(0);
        // Tapping a line opens a dialog of actions. The tests use action 0 for quantity, 1 for
        // comment and 2 for removal.
        list.performItemClick(list.getChildAt(line), line, line);
        idle();
        ListView actions = dialog().getListView();
        actions.performItemClick(actions.getChildAt(action), action, action);
        idle();
    }

    /** Types into the dialog on top and presses its button with the given caption. */
    private void confirm(String typed, String button) {
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Only the first EditText of the dialog is filled; the button is found by the start of its
        // caption.
        all(window, EditText.class).get(0).setText(typed);
        text(window, button).performClick();
        idle();
    }

    @Test
    public void tappingATileAddsTheArticleToTheCurrentTable() throws Exception {
        open();
        // Artikli is the default screen, so the grid below is the one the till opened on.
        assertEquals(TillScreen.ARTIKLI, TillScreen.defaultScreen());
        GridView tiles = all(page(TillScreen.ARTIKLI), GridView.class).get(0);
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        // Tile 0 is coffee, keyed by barcode, and two taps count as quantity 2 under the article
        // code 101.
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        idle();

        assertEquals(0, new BigDecimal(2).compareTo(TillOrder.quantityOf(order(), "101")));
        assertNotNull("the tile shows its count", text(page(TillScreen.ARTIKLI), "2"));
    }

    @Test
    public void aScannedCodeIsAddedAndAnUnknownOneIsReported() throws Exception {
        open();
        EditText gun = till.findViewById(R.id.till_barcode_gun);
        gun.setText("3830201");
        // IME_ACTION_DONE submits the scanner field as an Enter from a barcode gun would. Barcode
        // 3830201 adds one of article 201.
        gun.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0, BigDecimal.ONE.compareTo(TillOrder.quantityOf(order(), "201")));

        gun.setText("999");
        gun.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The report for an unknown code is a dialog, which only shows after the looper runs.
        idle();
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Artikla 999 ni v sifrantu artiklov."));
    }

    @Test
    public void searchAddsTheArticleThenGoesToSeznamWhenSetSo() throws Exception {
        // With the after-add setting "seznam", picking a hit also switches the pager to Seznam.
        GPersistentString.Set(TillSettings.ISKANJE_AFTER_ADD, "seznam");
        open();
        View iskanje = page(TillScreen.ISKANJE);
        all(iskanje, EditText.class).get(0).setText("torta");
        ListView hits = all(iskanje, ListView.class).get(0);
        // The lower-case query "torta" matches the single row named Torta.
        assertEquals(1, hits.getAdapter().getCount());
        hits.performItemClick(hits.getChildAt(0), 0, 0);
        idle();

        assertEquals(0, BigDecimal.ONE.compareTo(TillOrder.quantityOf(order(), "201")));
        // The pager position is the index among the visible screens, not the ordinal, since hidden
        // screens shift the positions.
        assertEquals(TillScreen.visible().indexOf(TillScreen.SEZNAM),
                ((ViewPager2) till.findViewById(R.id.till_content)).getCurrentItem());
        assertNotNull(text(page(TillScreen.SEZNAM), "Skupaj: 3,50 €"));
    }

    @Test
    public void seznamSetsTheQuantityAndTheComment() throws Exception {
        ordered("3830001");
        open();
        lineAction(0, 0);
        confirm("3", "Potrdi");
        lineAction(0, 1);
        confirm("brez sladkorja", "Potrdi");

        SeznamLine line = SeznamLine.read(order()).get(0);
        assertEquals(0, new BigDecimal(3).compareTo(line.quantity));
        assertEquals("brez sladkorja", line.comment);
        // Quantity 3 at 1,20 gives the total 3,60.
        assertNotNull(text(page(TillScreen.SEZNAM), "Skupaj: 3,60 €"));
    }

    @Test
    public void theBuyerListSetsTheBuyerOfTheOrder() throws Exception {
        GPersistentBuyersCodeList.SetPages(1);
        GPersistentBuyersCodeList.Set("{\"Rows\":[" + TillFixture.row("Oznaka", "Partner", "Davčna številka")
                + "," + TillFixture.row("P1", "Lipa d.o.o.", "12345678") + "]}", 1);
        // The buyer list must be imported through the sifrant setup before the till opens, or
        // Seznam has no buyers to offer.
        EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();
        open();
        text(page(TillScreen.SEZNAM), "Kupec:").performClick();
        // Tapping the buyer line starts BuyersActivity for a result instead of a dialog.
        ShadowActivity.IntentForResult started = shadowOf(till).getNextStartedActivityForResult();
        assertEquals(BuyersActivity.class.getName(), started.intent.getComponent().getClassName());

        // The chosen buyer comes back as an extra with RESULT_FIRST_USER. The returned choice 1
        // sets the partner P1, and Seznam then shows its name.
        shadowOf(till).receiveResult(started.intent, android.app.Activity.RESULT_FIRST_USER,
                new Intent().putExtra(BuyersActivity.EXTRA_CHOSEN_BUYER, 1));
        idle();
        assertEquals("P1", order().getPartner().getSifra());
        assertNotNull(text(page(TillScreen.SEZNAM), "Kupec: Lipa d.o.o."));
    }

    @Test
    public void removingALineEmptiesTheOrder() throws Exception {
        ordered("102");
        open();
        // An unsent line is removed outright, so the order becomes empty.
        lineAction(0, 2);
        assertTrue(order().getOrderList().isEmpty());
    }

    @Test
    public void sendingExportsTheNewLinesAndLocksThem() throws Exception {
        // A local file server takes the export. The API key names the account and must match the
        // one created here.
        FileStoreServer server = FileStoreServer.start();
        try {
            server.createAccount("12345678_geslo");
            GPersistentApiKey.Set("12345678_geslo");
            GPersistentString.Set(NarociloSendSettings.SEND_BUTTON, "DA");
            ordered("101");
            open();
            View send = text(page(TillScreen.SEZNAM), "Pošlji");
            assertEquals("only a Taxphone sends", Product.isTaxphone(), send != null);
            // Builds without the send button end the test here, after checking that it is absent.
            if (send == null) return;
            send.performClick();
            // Sending finishes off the main thread, so the test polls until table 1 holds sent
            // lines.
            TestSupport.waitFor("the send", () -> !NarociloSent.held(1).isEmpty());
            assertFalse(server.files("12345678_geslo").isEmpty());

            // Removing a sent line is refused: the line stays and a toast reports it as locked.
            lineAction(0, 2);
            assertEquals(1, order().getOrderList().size());
            assertEquals(SentLines.LINE_LOCKED, ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void finishingSavesTheOrderOrNeedsARegisteredDeviceToInvoice() throws Exception {
        ordered("201");
        open();
        View seznam = page(TillScreen.SEZNAM);
        // Fiscalizing builds cannot issue an invoice without a registered device. The other builds
        // save the order instead.
        if (Product.fiscalizes()) {
            // No device is registered with FURS, so no invoice is issued and the order stays.
            text(seznam, "Račun").performClick();
            idle();
            assertFalse(order().getOrderList().isEmpty());
            assertTrue(TillFixture.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TextView.class)
                    .stream().anyMatch(t -> t.getText().toString().contains("Naprava ni fiskalizirana")));
            return;
        }
        text(seznam, "Shrani").performClick();
        idle();
        // The save flow asks for a comment first.
        confirm("za s seboj", "Potrdi");
        assertTrue(order().getOrderList().isEmpty());
        // Saving clears the table's order and leaves exactly one stored order.
        assertEquals(1, OrderStore.Factory.getStore(till).getAllOrders().size());
    }

    @Test
    public void aTableTapOpensItAndALongPressRenamesAndRecoloursIt() throws Exception {
        open();
        GridView tables = all(page(TillScreen.MIZE), GridView.class).get(0);
        // A long press on table 5 opens its edit dialog. The colour swatch is found by its content
        // description, and the name is saved with "Shrani".
        tables.getOnItemLongClickListener().onItemLongClick(tables, tables.getChildAt(5), 5, 5);
        java.util.ArrayList<View> swatch = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(swatch, "Barva #8A3B31", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatch.get(0).performClick();
        confirm("Terasa", "Shrani");
        assertEquals("Terasa", TillTables.label(5));
        assertEquals("#8A3B31", TillTables.colorHex(5));

        tables.performItemClick(tables.getChildAt(5), 5, 5);
        idle();
        // A short tap makes table 5 the current one, and the Artikli header then shows its new
        // label.
        assertEquals(5, GPersistentCurrentTable.Get());
        assertNotNull(text(page(TillScreen.ARTIKLI), "Artikli · Terasa"));
    }

    @Test
    public void theMenuOpensScreensAndBackClosesIt() {
        open();
        text(page(TillScreen.SEZNAM), "☰").performClick();
        TillSidePanel menu = all(till.findViewById(R.id.till_root), TillSidePanel.class).get(0);
        assertTrue(menu.isOpen());
        // Back closes the open menu rather than leaving the till.
        till.onBackPressed();
        assertFalse(menu.isOpen());

        text(page(TillScreen.SEZNAM), "☰").performClick();
        text(menu, "Nastavitve").performClick();
        assertEquals(NastavitveActivity.class.getName(),
                shadowOf(till).getNextStartedActivity().getComponent().getClassName());

        text(page(TillScreen.SEZNAM), "☰").performClick();
        text(menu, "X obračun").performClick();
        idle();
        // With no documents yet, X obračun answers with a message instead of a report.
        assertEquals("Nimamo še nobenih dokumentov. Obračun ni potreben!", TestSupport.dialogMessage());
    }

    @Test
    public void withoutALoginTheTillGoesBackToTheEntryScreen() {
        GGlobals.vpisaniOperater = null;
        // Without a logged-in operator, setup finishes the till at once and starts EntryActivity,
        // so no idling is needed.
        till = Robolectric.buildActivity(TillActivity.class).setup().get();
        assertTrue(till.isFinishing());
        assertEquals(EntryActivity.class.getName(),
                shadowOf(till).getNextStartedActivity().getComponent().getClassName());
    }
}
