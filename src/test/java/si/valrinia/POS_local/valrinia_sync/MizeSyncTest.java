/*
 * Tests the table sync from four sides: a sweep that reads a table snapshot from the file store
 * and posts a ValriniaSyncEvent, the reconciler that decides which local tables to clear, the
 * closing store that keeps a table closing, and the applier that rebuilds a bill from a snapshot.
 * Before each test, setUp forgets process state, starts a file-store server, opens a session on
 * KEY and registers this instance on the default EventBus. Registering is what lets onSync capture
 * whatever a sweep posts. tearDown undoes these steps in reverse order.
 */
package si.valrinia.POS_local.valrinia_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.entry.SessionAccessor;
import si.valrinia.POS_local.order_finishing.NarociloSent;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillFixture;

/** The table sync with Valrinia: a sweep reads mize.json from the data store and posts what to clear. */
@RunWith(RobolectricTestRunner.class)
public class MizeSyncTest {
    /**
     * Account key for the session, and the file-store account that the snapshot is put under.
     */
    private static final String KEY = "12345678_geslo";

    private FileStoreServer server;
    /**
     * Written by onSync and read by the test thread, so it is volatile. It stays null when the
     * sweep posts nothing, and the kiosk branch checks for exactly that.
     */
    private volatile ValriniaSyncEvent posted;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetProcessState();
        server = TestSupport.fileStore();
        SessionAccessor.open(KEY);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this finished test instance from receiving events posted by later
        // tests.
        EventBus.getDefault().unregister(this);
        server.stop();
        TillFixture.logOut();
        TestSupport.forgetProcessState();
    }

    @Subscribe
    public void onSync(ValriniaSyncEvent event) {
        posted = event;
    }

    @Test
    public void sweepClearsTablesClosedInValrinia() {
        // The snapshot lists table 3 with one line, so table 3 counts as open in it. Its ReadAt
        // value is checked after the sweep.
        server.put(KEY, "mize.json", ("{\"ReadAt\":\"2026-01-05 10:00:00\",\"Tables\":[{\"TableNumber\":3,"
                + "\"Lines\":[{\"ArticleCode\":\"A1\",\"Name\":\"Kava\",\"Quantity\":2}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        ValriniaSyncSettings.setEnabled(true);
        // Tables 3 and 5 were seen open before, and TABLE_COLOR still marks both locally.
        ValriniaSyncSettings.setLastSeenOpenMize(new HashSet<>(Arrays.asList(3, 5)));
        GPersistentString.Set("TABLE_COLOR", "{\"3\":true,\"5\":true}");

        MizeSync.sweep();

        // On a kiosk build the sweep posts no event, so posted is still null.
        if (Product.isKiosk()) {   // no table sync on a kiosk
            assertNull(posted);
            return;
        }
        // Trace: table 5 was seen open, is still marked locally and is absent from the snapshot,
        // so it is cleared. Table 3 is still in the snapshot, so it is kept and reported as open.
        assertEquals(Arrays.asList(5), posted.decision.clear);
        assertEquals(new HashSet<>(Arrays.asList(3)), posted.decision.openInValrinia);
        // The sweep stores the snapshot's ReadAt as the last read time.
        assertEquals("2026-01-05 10:00:00", ValriniaSyncSettings.lastReadAt());
    }

    @Test
    public void onlyTablesSeenOpenAndStillOccupiedAreCleared() {
        MizaState state = new MizaState();
        MizaState.MizaTable open = new MizaState.MizaTable();
        open.tableNumber = 4;
        state.tables.add(open);

        // Of tables 1, 2, 4 and 7, only table 2 is in both the first and third sets and missing
        // from the state. Table 1 is only in the first set, table 7 is only in the third, and
        // table 4 is open in the state.
        MizeReconciler.Decision decision = MizeReconciler.decide(
                new HashSet<>(Arrays.asList(1, 2, 4)), state, new HashSet<>(Arrays.asList(2, 4, 7)));
        assertEquals(Arrays.asList(2), decision.clear);

        // With a null state, meaning no snapshot was read, this case clears nothing and reports
        // the given table as openInValrinia.
        MizeReconciler.Decision unread = MizeReconciler.decide(new HashSet<>(Arrays.asList(1)), null, new HashSet<>(Arrays.asList(1)));
        assertTrue(unread.clear.isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(1)), unread.openInValrinia);
    }

    @Test
    public void aCloseRequestNotYetUploadedKeepsItsTableClosing() {
        server.createAccount(KEY);
        // The closing store under PREFIX + "_CLOSING" is seeded by hand with a queued request for
        // table 3, the table list and the request's file name. The account exists but holds no
        // file.
        MizaCloseRequest request = MizaCloseRequest.of(3, "", "", "", "2026-01-05 10:00:00", "", new ArrayList<>());
        String store = ValriniaSyncSettings.PREFIX + "_CLOSING";
        GPersistentString.Set(store, "QUEUE", GsonProvider.get().toJson(Arrays.asList(request)));
        GPersistentString.Set(store, "TABLES", "3");
        GPersistentString.Set(store, "FILES", "3=" + MizaClosing.fileName(request));

        // While the request is still queued, releasing against an empty set must leave table 3
        // closing.
        MizaClosing.carriedOut();
        MizaClosing.releaseClosed(new HashSet<>());
        assertTrue(MizaClosing.isClosing(3));
    }

    @Test
    public void aBillRebuiltWithAnUnknownArticleIsHeldAsSent() throws Exception {
        TillFixture.logIn(false);
        TillActivity till = Robolectric.buildActivity(TillActivity.class).setup().get();
        MizaState state = new MizaState();
        MizaState.MizaTable table = new MizaState.MizaTable();
        table.tableNumber = 2;
        // Two lines of 2 × 120 cents each; the test name treats code 999 as an unknown article.
        for (String code : new String[]{"101", "999"}) {
            MizaState.MizaLine line = new MizaState.MizaLine();
            line.articleCode = code;
            line.quantity = 2;
            line.unitPriceCents = 120;
            table.lines.add(line);
        }
        state.tables.add(table);

        MizeApplier.apply(till, new ValriniaSyncEvent(null, state));

        ITableCursor rebuilt = till.getCursor(2);
        // The rebuilt table 2 holds exactly one entry in its order list.
        assertEquals(1, rebuilt.getOrderList().size());
        // Against what is held as sent for table 2, nothing is left to send, so the rebuilt lines
        // count as already sent.
        assertTrue("Valrinia's lines are not sent back", NarociloSent.toSend(rebuilt.getOrderList(), NarociloSent.held(2)).isEmpty());
    }
}
