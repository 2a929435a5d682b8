package si.valrinia.POS_local.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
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

    @Test
    public void databaseOfVersion15GainsBundlesOnUpgrade() {
        Context app = Stores.fresh();
        Database.resetInstance();
        File file = app.getDatabasePath(Database.DATABASE_NAME);
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        Schema.create(old);
        old.execSQL("DROP TABLE price_list_bundles");
        old.setVersion(15);
        old.close();

        PriceList list = new PriceList("pl1", "Happy hour");
        list.bundles.add(BundleRule.of("article", "A1", 2, 1));
        PriceListStore store = PriceListStore.Factory.getStore(app);
        store.replaceAll(Collections.singletonList(list));

        List<PriceList> back = store.loadAll();
        assertEquals(1, back.get(0).bundles().size());
        assertEquals(1, back.get(0).bundleFor("article", "A1").freeQty);
        assertEquals(Schema.VERSION, Database.get(app).writable().getVersion());
    }

    @Test
    public void moneyReadsBothDecimalNotations() {
        assertEquals(123450, Money.parseToCents("1.234,50 EUR"));
        assertEquals(123450, Money.parseToCents("1,234.50"));
        assertEquals(1235, Money.parseToCents("12,345"));
        assertEquals(0, Money.parseToCents("brez cene"));
        assertNull(Money.parseDecimal("1.234.567"));
        assertEquals(1.0, Money.parseRate("", 1.0), 0);
        assertEquals(268, Money.toCents(2.675));
    }
}
