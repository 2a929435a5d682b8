/*
 * Checks the SQLite order store through its public methods on a fresh database per test. Orders
 * built by Stores are saved and read back, storno links are followed in both directions, and Z
 * reports claim the orders not yet reported. Totals go in with a decimal point and come back with
 * a decimal comma, so the store reformats money when it reads it.
 */
package si.valrinia.POS_local.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static si.valrinia.POS_local.data.sqlite.Stores.line;
import static si.valrinia.POS_local.data.sqlite.Stores.order;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

@RunWith(RobolectricTestRunner.class)
public class OrderStoreTest {

    private Context app;
    private OrderStore store;

    @Before
    public void setUp() {
        // Stores.fresh drops cached singletons first, so getStore below opens this test's database
        // and not an earlier test's.
        app = Stores.fresh();
        store = OrderStore.Factory.getStore(app);
    }

    @Test
    public void savedOrderReadsBackWithLinesPaymentAndContent() {
        Row coffee = line("A1", "Kava", "1,20", "2", "");
        Row juice = line("A2", "Sok", "2,50", "2", "20");
        // The separator in the middle checks that rows which are not articles keep their position.
        OrderViewModel saved = order("racun", 1, "6.40 EUR", coffee, OrderLines.separatorRow(), juice);
        store.saveOrder(saved);

        OrderViewModel back = store.getOrderById(saved.getId());
        assertEquals("1", back.getInvoiceNumber());
        assertEquals("6,40 EUR", back.getTotal());
        assertEquals("Gotovina", back.getPaymentMethod());
        assertEquals(3, back.getOriginalOrderList().size());
        assertTrue(OrderLines.isSeparator(back.getOriginalOrderList().get(1)));
        Row juiceBack = back.getOriginalOrderList().get(2);
        assertEquals("Sok", OrderLines.get(juiceBack, OrderLines.NAME));
        assertEquals("2,50", OrderLines.get(juiceBack, OrderLines.PRICE));
        assertEquals("20", OrderLines.get(juiceBack, OrderLines.DISCOUNT));
        // Prices typed with a comma (1,20 and 2,50) are stored with a point, and the separator row
        // is written as LOCITEV.
        assertEquals("[[[3]]]||,1.20,2,;LOCITEV;,2.50,2,;", back.getContent());
        assertEquals(Integer.valueOf(1), store.lastNumber(OrderStore.RACUN));
        // lastNumber is kept per document type, and a type with no saved orders gives 0 rather
        // than null.
        assertEquals(Integer.valueOf(0), store.lastNumber(OrderStore.DOBAVNICA));
    }

    @Test
    public void stornoIsLinkedToItsOriginalAndFlagsIt() {
        OrderViewModel original = order("racun", 5, "2.50 EUR", line("A2", "Sok", "2,50", "1", ""));
        store.saveOrder(original);
        OrderViewModel storno = order("racun", 6, "-2.50 EUR", line("A2", "Sok", "2,50", "-1", ""));
        storno.setIsStornoInvoice(true);
        // The storno names its original by invoice number, not by id; saving it is what marks the
        // original as stornoed.
        storno.setOriginalOfStorno_InvoiceNumber("5");
        store.saveOrder(storno);

        assertTrue(store.getOrderById(original.getId()).getIsStornoed());
        assertEquals(original.getId(), store.getStornoOriginal(store.getOrderById(storno.getId())).getId());
        // An order that is not itself a storno has no original, so the lookup gives null.
        assertNull(store.getStornoOriginal(store.getOrderById(original.getId())));
        assertEquals("-2,50 EUR", store.getOrderById(storno.getId()).getTotal());
    }

    @Test
    public void zReportClaimsThePendingOrdersOnce() {
        store.saveOrder(order("racun", 1, "1.00 EUR"));
        store.saveOrder(order("racun", 2, "1.00 EUR"));
        store.saveOrder(order("dobavnica", 1, "1.00 EUR"));
        ZReportStore reports = ZReportStore.Factory.getStore(app);

        // createNext takes the pending orders of every type: racun 1 and 2 and dobavnica 1 give
        // firstRacun 1, lastRacun 2 and lastDobavnica 1.
        ZReportStore.ZReport report = reports.createNext();
        assertEquals(1, report.number);
        assertEquals(1, report.firstRacun);
        assertEquals(2, report.lastRacun);
        assertEquals(1, report.lastDobavnica);
        assertTrue(store.getPendingOrders().isEmpty());
        assertEquals(3, store.getOrdersOfZReport(report.id).size());
        // With nothing pending no report is made, and createNext returns null rather than an empty
        // report.
        assertNull(reports.createNext());

        store.saveOrder(order("racun", 3, "1.00 EUR"));
        assertEquals(2, reports.createNext().number);
        // getAll lists the newest report first, here number 2.
        assertEquals(2, reports.getAll().get(0).number);
    }
}
