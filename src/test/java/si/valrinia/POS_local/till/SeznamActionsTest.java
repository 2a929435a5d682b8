/*
 * Runs the till's Seznam page, the open order's list of lines, on table 1 against a logged-in
 * fixture. Orders are placed through the table cursor before the till activity is built. Pages are
 * fragments tagged "f" plus the screen's ordinal, dialogs come from ShadowDialog, and buttons are
 * found by their text. The tests cover settings read when the till resumes, line actions filtered
 * by operator permission, price and discount reaching the total and the saved order, one buyer per
 * table, and a quantity entered by long press. Permissions and login are reset after each test.
 */
package si.valrinia.POS_local.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.till.TillFixture.all;
import static si.valrinia.POS_local.till.TillFixture.idle;
import static si.valrinia.POS_local.till.TillFixture.text;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentBuyersCodeList;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.order_finishing.NarociloSendSettings;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;
import si.valrinia.POS_local.till.seznam.SeznamLine;

/** Seznam honours the settings of the open order and offers the line actions the order has. */
@RunWith(RobolectricTestRunner.class)
public class SeznamActionsTest {

    private TillActivity till;

    @Before
    public void logIn() {
        TillFixture.logIn(true);
        // Table 1 is made current after login, so ordered() and the till both work on it.
        GPersistentCurrentTable.Set(1);
    }

    @After
    public void logOut() {
        // Loaded permissions are forgotten before logging out, so an operator's withheld rights do
        // not carry into the next test.
        Permissions.forget();
        TillFixture.logOut();
    }

    private View open() {
        // The till reads the order when it is built, so ordered() has to run before open().
        till = Robolectric.buildActivity(TillActivity.class).setup().get();
        idle();
        return page(TillScreen.SEZNAM);
    }

    private View page(TillScreen screen) {
        till.showScreen(screen);
        idle();
        // Each till page is a fragment tagged "f" followed by its screen's ordinal.
        return till.getSupportFragmentManager().findFragmentByTag("f" + screen.ordinal()).getView();
    }

    /**
     * Adds the article code to the current table's order and flushes the cursor, so a till built
     * afterwards reads the new line.
     */
    private static void ordered(String code) throws Exception {
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(GPersistentCurrentTable.Get());
        TillOrder.add(cursor, code);
        cursor.flush();
    }

    private static ListView choices() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void pick(ListView list, int item) {
        // The item index is passed as the view's child index, as the position and as the id.
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }

    /** Taps the first line of the order on Seznam; its actions are then on offer. */
    private ListView tapLine() {
        pick(all(page(TillScreen.SEZNAM), ListView.class).get(0), 0);
        return choices();
    }

    private static void confirm(String typed) {
        // Types into the first EditText of the latest dialog and presses the view whose text is
        // "Potrdi".
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        all(window, EditText.class).get(0).setText(typed);
        text(window, "Potrdi").performClick();
        idle();
    }

    private SeznamLine line(int index) throws Exception {
        return SeznamLine.read(till.getCursor()).get(index);
    }

    @Test
    public void withAutomaticExportShraniSavesAndExports() throws Exception {
        if (Product.fiscalizes()) return;   // Shrani and the setting are Birobox's
        FileStoreServer server = TestSupport.fileStore();
        try {
            server.createAccount("12345678_geslo");
            GPersistentApiKey.Set("12345678_geslo");
            GPersistentString.Set("autoexport", "DA");
            ordered("101");
            text(open(), "Shrani").performClick();
            OrderStore orders = OrderStore.Factory.getStore(till);
            // The save and the export complete in the background, so the wait covers both the
            // stored order and its exported flag.
            TestSupport.waitFor("the export", () -> orders.getAllOrders().size() == 1 && orders.getAllOrders().get(0).getExported());
            assertEquals(1, server.files("12345678_geslo").size());
        } finally {
            server.stop();
        }
    }

    /** Switched on or off in the settings, Pošlji and Ločitev follow once the till is back. */
    @Test
    public void theActionRowFollowsTheSettingsOnReturnAndLocitevAddsASeparationRow() throws Exception {
        GPersistentApiKey.Set("12345678_geslo");   // sending needs the data server's account
        ordered("101");
        ActivityController<TillActivity> controller = Robolectric.buildActivity(TillActivity.class).setup();
        till = controller.get();
        idle();
        // With neither setting saved, both buttons are absent.
        assertNull(text(page(TillScreen.SEZNAM), "Ločitev"));
        assertNull(text(page(TillScreen.SEZNAM), "Pošlji"));
        for (String value : new String[] {"DA", "NE"}) {
            // The settings are changed while the till is stopped, and restart and resume must pick
            // them up without rebuilding the activity.
            controller.pause().stop();
            GPersistentString.Set("showLocitev", value);
            GPersistentString.Set(NarociloSendSettings.SEND_BUTTON, value);
            controller.restart().resume();
            idle();
            // The page's view is looked up again after resume instead of reusing the one from
            // before the loop.
            View seznam = till.getSupportFragmentManager().findFragmentByTag("f" + TillScreen.SEZNAM.ordinal()).getView();
            boolean on = value.equals("DA");
            assertEquals(on, text(seznam, "Ločitev") != null);
            // Pošlji also depends on the product check, so it can stay hidden even with its
            // setting on.
            assertEquals(on && Product.isTaxphone(), text(seznam, "Pošlji") != null);
            if (!on) continue;
            text(seznam, "Ločitev").performClick();
            // The separation row is added after the ordered line, at index 1.
            assertTrue(line(1).separation);
        }
    }

    @Test
    public void theCommentDialogOffersThePresetComments() throws Exception {
        // Preset comments are stored as a JSON array of strings.
        GPersistentString.Set("PRESET_COMMENTS_LIST", "[\"brez ledu\",\"za s seboj\"]");
        ordered("101");
        open();
        // Item 1 of the line actions opens the comment list, where item 1 is the second preset.
        pick(tapLine(), 1);
        pick(choices(), 1);
        assertEquals("za s seboj", line(0).comment);
    }

    @Test
    public void cenaAndPopustNeedTheRightAndReachTheTotalAndTheSavedList() throws Exception {
        ordered("101");
        open();
        OperatorStore operators = OperatorStore.Factory.getStore(till);
        long id = operators.insert(OperatorRecord.local("ana", "1234", "", false));
        operators.setWithheldPermissions(id, new HashSet<>(Arrays.asList(Permission.CENA.key, Permission.POPUST.key)));
        // The new operator has CENA and POPUST withheld and is loaded as the current permissions.
        // Only three line actions remain, so both price and discount are hidden.
        Permissions.loadFor(till, "ana", false);
        assertEquals(3, tapLine().getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        Permissions.forget();
        // With permissions forgotten, every action returns. Items 3 and 4 then set the price and
        // the discount.
        pick(tapLine(), 3);
        confirm("2,50");
        pick(tapLine(), 4);
        confirm("10");
        // A price of 2,50 with a 10 percent discount gives 2,50 × 0,9 = 2,25 €.
        assertNotNull(text(page(TillScreen.SEZNAM), "Skupaj: 2,25 €"));
        if (Product.fiscalizes()) return;   // no registered device to invoice with
        text(page(TillScreen.SEZNAM), "Shrani").performClick();
        idle();
        // Saving opens a dialog, whose field is left empty before confirming.
        confirm("");
        Row saved = OrderStore.Factory.getStore(till).getAllOrders().get(0).getOriginalOrderList().get(0);
        // The saved line keeps the price and discount as they were typed.
        assertEquals("2,50", OrderLines.get(saved, OrderLines.PRICE));
        assertEquals("10", OrderLines.get(saved, OrderLines.DISCOUNT));
    }

    @Test
    public void eachTableShowsItsOwnBuyer() throws Exception {
        GPersistentBuyersCodeList.SetPages(1);
        // The buyer code list holds a header row and one partner.
        GPersistentBuyersCodeList.Set("{\"Rows\":[" + TillFixture.row("Oznaka", "Partner", "Davčna številka")
                + "," + TillFixture.row("P1", "Lipa d.o.o.", "12345678") + "]}", 1);
        EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();
        text(open(), "Kupec:").performClick();
        // The picker's result is delivered directly, with RESULT_FIRST_USER and buyer index 1, the
        // row after the header.
        shadowOf(till).receiveResult(shadowOf(till).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_FIRST_USER, new Intent().putExtra(BuyersActivity.EXTRA_CHOSEN_BUYER, 1));
        idle();

        GridView tables = all(page(TillScreen.MIZE), GridView.class).get(0);
        // Tile 4 on Mize selects a table other than table 1, so its Seznam shows no buyer.
        tables.performItemClick(tables.getChildAt(4), 4, 4);
        idle();
        assertNotNull(text(page(TillScreen.SEZNAM), "Kupec: ni izbran"));
        // The list heading for the other table must not carry the buyer's name either.
        assertFalse(text(page(TillScreen.SEZNAM), "Seznam · ").getText().toString().contains("Lipa"));
        till.switchTable(1);
        // Switching back to table 1 brings its own buyer back.
        assertNotNull(text(page(TillScreen.SEZNAM), "Kupec: Lipa d.o.o."));
    }

    @Test
    public void aLongPressOnATileNotOrderedAddsTheQuantityGiven() throws Exception {
        open();
        GridView tiles = all(page(TillScreen.ARTIKLI), GridView.class).get(0);
        // The long-click listener is called directly on tile 0, which the test expects to be
        // article 101. The 3 typed into the dialog then becomes that article's whole quantity on
        // the order.
        tiles.getOnItemLongClickListener().onItemLongClick(tiles, tiles.getChildAt(0), 0, 0);
        confirm("3");
        assertEquals(0, new BigDecimal(3).compareTo(TillOrder.quantityOf(till.getCursor(), "101")));
    }
}
