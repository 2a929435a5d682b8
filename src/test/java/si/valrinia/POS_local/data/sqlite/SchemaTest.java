/*
 * Checks schema upgrades and money parsing. currentSchemaOnFile writes today's schema straight
 * into the database file, bypassing the Database singleton. A test then changes the tables or
 * rows, sets an older user version and closes the file. The next Database access opens the file
 * and runs the upgrade from that version.
 */
package si.valrinia.POS_local.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;

import si.valrinia.POS_local.data.sqlite.migration.Money;
import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    /** The database file rebuilt with today's schema and left open, for a test to age it. */
    private static SQLiteDatabase currentSchemaOnFile(Context app) {
        // The cached instance is dropped so the next Database.get opens the rewritten file.
        Database.resetInstance();
        File file = app.getDatabasePath(Database.DATABASE_NAME);
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        Schema.create(db);
        return db;
    }

    @Test
    public void databaseOfVersion15GainsBundlesOnUpgrade() {
        Context app = Stores.fresh();
        SQLiteDatabase old = currentSchemaOnFile(app);
        // Dropping the bundles table and setting version 15 gives a database from before bundles
        // existed.
        old.execSQL("DROP TABLE price_list_bundles");
        old.setVersion(15);
        old.close();

        PriceList list = new PriceList("pl1", "Happy hour");
        list.bundles.add(BundleRule.of("article", "A1", 2, 1));
        PriceListStore store = PriceListStore.Factory.getStore(app);
        // The first store access opens the database and upgrades it, so replaceAll writes into the
        // recreated table.
        store.replaceAll(Collections.singletonList(list));

        List<PriceList> back = store.loadAll();
        assertEquals(1, back.get(0).bundles().size());
        assertEquals(1, back.get(0).bundleFor("article", "A1").freeQty);
        // After the upgrade the file reports the current Schema.VERSION.
        assertEquals(Schema.VERSION, Database.get(app).writable().getVersion());
    }

    @Test
    public void anUpgradeClearsPinsKeptInPlainText() {
        Context app = Stores.fresh();
        SQLiteDatabase old = currentSchemaOnFile(app);
        old.execSQL("INSERT INTO operators(ord, username, password_hash, password_clear, origin)"
                + " VALUES (1, 'ana', 'hash', '1234', 'local')");
        // Starting the upgrade from 16 nulls password_clear, while the operator row itself stays,
        // as moveToFirst and isNull need it to.
        old.setVersion(16);
        old.close();

        Cursor cursor = Database.get(app).writable().rawQuery("SELECT password_clear FROM operators", null);
        cursor.moveToFirst();
        assertTrue(cursor.isNull(0));
        cursor.close();
    }

    @Test
    public void moneyReadsBothDecimalNotations() {
        // 1.234,50 and 1,234.50 both read as 123450 cents; 12,345 reads as 12.345 and rounds to
        // 1235; text with no number gives 0; 1.234.567 cannot be resolved and gives null; an empty
        // rate falls back to the given default; 2.675 rounds half up to 268 even though the double
        // is not exact.
        assertEquals(123450, Money.parseToCents("1.234,50 EUR"));
        assertEquals(123450, Money.parseToCents("1,234.50"));
        assertEquals(1235, Money.parseToCents("12,345"));
        assertEquals(0, Money.parseToCents("brez cene"));
        assertNull(Money.parseDecimal("1.234.567"));
        assertEquals(1.0, Money.parseRate("", 1.0), 0);
        assertEquals(268, Money.toCents(2.675));
    }
}
