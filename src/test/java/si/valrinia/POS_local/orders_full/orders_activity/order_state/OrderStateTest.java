package si.valrinia.POS_local.orders_full.orders_activity.order_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.StoreOrder_TableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillFixture;
import si.valrinia.POS_local.till.TillTables;

/** Per-table order state: lines, buyer and table names, kept in the device's preferences. */
@RunWith(RobolectricTestRunner.class)
public class OrderStateTest {

    @Before
    public void logIn() {
        TillFixture.logIn(false);
    }

    private static String value(ITableCursor cursor, int line, String caption) {
        return OrderListHelper.GetValue_ByColumnName(cursor.getOrderList().get(line), cursor.getHeaderRow(), caption);
    }

    @Test
    public void eachTableKeepsItsOwnOrderAcrossCursors() throws Exception {
        ITableCursor table3 = GGlobals.tableCursorFactoryCreate(3);
        table3.clearOrderList();
        table3.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        table3.addArticleOnOrderList(GGlobals.barkodaToRow("3830201"));
        table3.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        table3.setComment(1, "za s sabo");
        table3.flush();

        ITableCursor again = GGlobals.tableCursorFactoryCreate(3);
        assertEquals(2, again.getOrderList().size());
        assertEquals("2", value(again, 0, "Količina"));
        assertEquals("za s sabo", value(again, 1, "Komentar"));
        assertEquals(0, GGlobals.tableCursorFactoryCreate(4).getOrderList().size());
        assertTrue(TillTables.occupiedTables().contains(3));
    }

    @Test
    public void aClearedOrderIsNotRestoredByAnEarlierQueuedSave() throws Exception {
        StoreOrder_TableCursor cursor = new StoreOrder_TableCursor(9);
        Field field = StoreOrder_TableCursor.class.getDeclaredField("saveExecutor");
        field.setAccessible(true);
        ExecutorService saves = (ExecutorService) field.get(cursor);
        CountDownLatch hold = new CountDownLatch(1);
        saves.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the delayed save waits behind hold
        cursor.clearOrderList();
        hold.countDown();
        saves.shutdown();
        saves.awaitTermination(5, TimeUnit.SECONDS);

        assertEquals(0, GGlobals.tableCursorFactoryCreate(9).getOrderList().size());
    }

    @Test
    public void aSeparationStartsANewGroupThatTakesTheNextMerges() throws Exception {
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(5);
        cursor.clearOrderList();
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        cursor.addArticleOnOrderList(Row.createSeparation());
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));

        assertEquals(3, cursor.getOrderList().size());
        assertEquals("1", value(cursor, 0, "Količina"));
        assertEquals("2", value(cursor, 2, "Količina"));
    }

    @Test
    public void anArticleAddedAtAPositionStandsThere() throws Exception {
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(5);
        cursor.clearOrderList();
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830201"), 0);

        assertEquals(2, cursor.getOrderList().size());
        assertEquals("201", cursor.getOrderList().get(0).columns.get(0).getValue());
    }

    @Test
    public void buyerIsStoredUnderTheFieldNamesOldOrdersUse() throws Exception {
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(6);
        Row row = Row.createSeparation();
        cursor.setPartner(new Partner("Kupec d.o.o.", "K1", 2, row));

        String json = GPersistentString.Get("ORDER_LIST_PARTNER6");
        assertTrue(json, json.contains("\"name\":\"Kupec d.o.o.\"") && json.contains("\"sifra\":\"K1\"") && json.contains("\"row\":{\"Columns\""));
        Partner stored = GGlobals.tableCursorFactoryCreate(6).getPartner();
        assertEquals("K1", stored.getSifra());
        Partner copy = stored.deepCopy();
        assertNotSame(stored.getRow().columns.get(0), copy.getRow().columns.get(0));
        assertEquals("Kupec d.o.o.", copy.getName());
    }

    @Test
    public void tableNamesAndColoursAreKeptByIndex() {
        TillTables.rename(7, "Terasa", Color.RED);

        assertEquals("Terasa", TillTables.label(7));
        assertEquals("Miza 8", TillTables.label(8));
        assertEquals(-1, TillTables.color(8));
        assertTrue(GPersistentString.Get("TABLE_IDX_TO_TABLE_NAME2").contains("\"7\""));
    }

    @Test
    public void columnsAreFoundByCaptionExactlyOrByItsEnds() {
        Row header = GGlobals.sifrantArtiklovHeaderRow;
        Row kava = GGlobals.barkodaToRow("3830001");

        assertEquals("Kava", OrderListHelper.GetValue_ByColumnName(kava, header, "Naziv"));
        assertEquals("101", OrderListHelper.GetValue_ByColumnNamePostfix(kava, header, "ifra artikla"));
        assertEquals("1,20", OrderListHelper.GetValue_ByColumnNamePrefix(kava, header, "Cena"));
        assertEquals(-1, OrderListHelper.parseColumnIndex(header, "Nazi"));
        assertEquals(-1, OrderListHelper.parseColumnIndex_StartsWith(header, "Ni take"));
        try {
            OrderListHelper.GetValue_ByColumnName(kava, header, "Ni take");
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        OrderListHelper.SetValue_ByColumnNamePrefix(kava, header, "Cena", "-1,20");
        assertEquals("-1,20", OrderListHelper.GetValue_ByColumnName(kava, header, "Cena z davkom"));
    }
}
