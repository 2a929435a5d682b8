/*
 * Checks that preference-backed values survive a simulated process restart, in which
 * restartPreferences flushes queued writes and drops the shared-preferences cache so the next read
 * comes from disk. Stores.fresh gives each test an empty order database, which
 * DocumentNumberCounter consults. The counter yields a chosen start number only while it stays
 * above the last issued number of that document type in the current year.
 */
package si.valrinia.POS_local.data.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import si.valrinia.POS_local.data.sqlite.Stores;
import si.valrinia.POS_local.data.sqlite.OrderStore;

@RunWith(RobolectricTestRunner.class)
public class PersistentTest {

    @Before
    public void setUp() {
        Stores.fresh();
    }

    /** Writes pending preferences to disk and forgets them, as a new process would. */
    private static void restartPreferences() throws Exception {
        // waitToFinish blocks until writes queued by apply() are on disk; clearing the cache
        // before that could lose them.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        // Nulling the static cache makes the next getSharedPreferences call reload the file.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
    }

    @Test
    public void documentHeaderMapSurvivesARestartInItsOrder() throws Exception {
        Map<String, String> header = new LinkedHashMap<>();
        header.put("Naziv podjetja", "Bistro Žabica d.o.o.");
        header.put("Naslov", "Glavna 1");
        header.put("Pošta", "1000");
        PersistentMap.Set("persistInvoiceHeaderContent", header);

        restartPreferences();

        Map<String, String> back = PersistentMap.Get("persistInvoiceHeaderContent");
        // Entry lists are compared rather than maps, so insertion order is checked too.
        assertEquals(new ArrayList<>(header.entrySet()), new ArrayList<>(back.entrySet()));
        // the backup copies the raw preference of the same name
        assertTrue(GPersistentString.Get("persistInvoiceHeaderContent").contains("Glavna 1"));
        // A key that was never set reads as an empty map, not null.
        assertTrue(PersistentMap.Get("persistInvoiceFooterContent").isEmpty());
    }

    @Test
    public void chosenStartNumberHoldsAfterARestartUntilIssuedNumbersPassIt() throws Exception {
        new DocumentNumberCounter(OrderStore.RACUN).set(100);
        restartPreferences();

        assertEquals(100, new DocumentNumberCounter(OrderStore.RACUN).get());
        // Each document type keeps its own counter, and one never set starts at 1.
        assertEquals(1, new DocumentNumberCounter(OrderStore.DOBAVNICA).get());

        // Once number 100 is issued the chosen start is no longer above it, so a new counter gives
        // 100 + 1 = 101.
        OrderStore.Factory.getStore(null).saveOrder(Stores.order(OrderStore.RACUN, 100, "1.00 EUR"));
        DocumentNumberCounter restarted = new DocumentNumberCounter(OrderStore.RACUN);
        assertEquals(101, restarted.get());
        restarted.next();
        assertEquals(102, restarted.get());
    }

    @Test
    public void aChosenStartBelowAnIssuedNumberContinuesAfterIt() {
        OrderStore.Factory.getStore(null).saveOrder(Stores.order(OrderStore.RACUN, 41, "1.00 EUR"));
        DocumentNumberCounter counter = new DocumentNumberCounter(OrderStore.RACUN);
        // The chosen start 1 is below the issued 41, so get gives 41 + 1 = 42.
        counter.set(1);
        assertEquals(42, counter.get());
    }

    @Test
    public void chosenStartOfAnotherYearIsIgnored() {
        // The stored form is year:number; since 1999 is not the current year the value is ignored,
        // and with no orders stored the counter gives 1.
        GPersistentString.Set("PREF_CURRENT_INVOICE_NUMBER", OrderStore.RACUN, "1999:100");
        assertEquals(1, new DocumentNumberCounter(OrderStore.RACUN).get());
    }
}
