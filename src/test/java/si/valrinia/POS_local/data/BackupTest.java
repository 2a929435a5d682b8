/*
 * Tests for backup and restore. Cloud backups go through DataBackup against a local
 * FileStoreServer reached via the client opened from FileStoreClientTest. The local backup file is
 * made by BackupShare and read by LocalRestore. setUp starts each test with one saved invoice
 * numbered 7, so every restore test can check that this order survives or comes back. The refusal
 * tests put hand-made backups straight into the server. Such a backup is stored as Base64 parts
 * named by a prefix plus "partN.bak", next to a "_manifest.json" that lists the part count and the
 * SHA-256 checksums.
 */
package si.valrinia.POS_local.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.Stores;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.Schema;

/** Cloud backup and restore through the data store client, and the local backup file. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private FileStoreServer server;
    private Context app;
    private OrderStore orders;
    private IDataAccessor data;

    @Before
    public void setUp() throws Exception {
        // A fresh store, then one invoice numbered 7 with a single line "Kava", 2 × 1,60. This is
        // the order the tests check after each restore.
        app = Stores.fresh();
        orders = OrderStore.Factory.getStore(app);
        orders.saveOrder(Stores.order(OrderStore.RACUN, 7, "3.20 EUR", Stores.line("A1", "Kava", "1,60", "2", "")));
        server = FileStoreServer.start();
        // The server must hold an account for the key before the client opened with it can read or
        // write.
        server.createAccount(FileStoreClientTest.KEY);
        data = FileStoreClientTest.open(FileStoreClientTest.KEY);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, so each test gets a new one.
        server.stop();
    }

    @Test
    public void cloudBackupRestoresOrdersAndSettings() throws Exception {
        GPersistentString.Set("printer", "Sunmi V2");
        new DataBackup(app, data).Backup();

        orders.deleteAllOrders();
        // Clearing the orders and the printer setting means that only the restore can bring them
        // back.
        GPersistentString.Set("printer", "");
        List<BiroboxBackups.Entry> backups = BiroboxBackups.list(data);
        assertEquals(1, backups.size());
        // The backup's name starts with BackupFolder.NAME, and that name is what Restore takes.
        assertTrue(backups.get(0).name.startsWith(BackupFolder.NAME));

        new DataBackup(app, data).Restore(backups.get(0).name);

        // The restore brings back the database, checked by invoice number 7 and the line name, and
        // the stored settings too.
        assertEquals(Integer.valueOf(7), orders.lastNumber(OrderStore.RACUN));
        assertEquals("Kava", OrderLines.get(orders.getAllOrders().get(0).getOriginalOrderList().get(0), OrderLines.NAME));
        assertEquals("Sunmi V2", GPersistentString.Get("printer"));
    }

    @Test
    public void newerBackupIsRefusedAndTheDatabaseKept() throws Exception {
        // A database whose meta table and user_version both claim Schema.VERSION + 1, one schema
        // newer than this build.
        File newer = new File(app.getCacheDir(), "newer.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(newer, null);
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("INSERT INTO meta VALUES('schema_version', '" + (Schema.VERSION + 1) + "')");
        db.setVersion(Schema.VERSION + 1);
        db.close();
        // The part holds the gzipped database. The manifest checksum is computed over these
        // gzipped bytes as lowercase two-digit hex, not over the Base64 text.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(Files.readAllBytes(newer.toPath()));
        }
        StringBuilder sum = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(gz.toByteArray())) sum.append(String.format("%02x", b));
        String key = FileStoreClientTest.KEY;
        // Part 0 under the prefix "Backups/20990101", Base64-encoded, with a manifest that
        // declares a single part. Restore is given the prefix.
        server.put(key, "Backups/20990101part0.bak", Base64.getEncoder().encode(gz.toByteArray()));
        server.put(key, "Backups/20990101_manifest.json",
                ("{\"parts\":1,\"checksums\":[\"" + sum + "\"]}").getBytes(StandardCharsets.UTF_8));

        try {
            new DataBackup(app, data).Restore("Backups/20990101");
            fail("a backup of a newer schema was restored");
        } catch (Exception expected) {
            // The refusal message names the newer schema number. Invoice 7 still being there shows
            // the current database was left alone.
            assertTrue(expected.getMessage(), expected.getMessage().contains("shema " + (Schema.VERSION + 1)));
        }
        assertEquals(Integer.valueOf(7), orders.lastNumber(OrderStore.RACUN));
    }

    @Test
    public void restoreRefusesABackupWithAMissingPart() throws Exception {
        String key = FileStoreClientTest.KEY;
        // Only part 0 exists while the manifest declares 2 parts, so restore stops at the missing
        // part 1 before it touches the database.
        server.put(key, "Backups/20990101part0.bak", "AAAA".getBytes(StandardCharsets.UTF_8));
        server.put(key, "Backups/20990101_manifest.json", "{\"parts\":2,\"checksums\":[]}".getBytes(StandardCharsets.UTF_8));
        try {
            new DataBackup(app, data).Restore("Backups/20990101");
            fail("an incomplete backup was restored");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("part 1 is missing"));
        }
        assertEquals(Integer.valueOf(7), orders.lastNumber(OrderStore.RACUN));
    }

    @Test
    public void localBackupFileRestoresTheLatestOrder() throws Exception {
        // as on a device, where pos.db keeps its latest writes in the write-ahead log
        Database.get(app).writable().enableWriteAheadLogging();
        // Invoice 8 is written after write-ahead logging is on, so the archive must include writes
        // that are still in the log.
        orders.saveOrder(Stores.order(OrderStore.RACUN, 8, "1.00 EUR"));
        File archive = BackupShare.createBackup(app);
        orders.deleteAllOrders();

        LocalRestore.restore(app, archive);

        // The highest invoice after the local restore is 8, the order written last before the
        // backup.
        assertEquals(Integer.valueOf(8), orders.lastNumber(OrderStore.RACUN));
    }
}
