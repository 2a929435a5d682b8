/*
 * Checks the TillCatalogue look-ups against the fixture's article list: prices by article code or
 * barcode, the article code behind a barcode, a row's name, and the touchscreen group an article
 * sits in. Each test runs after a login that imports the list and the touchscreen layout, and ends
 * with a logout.
 */
package si.valrinia.POS_local.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import si.valrinia.POS_local.GGlobals;

/** Price, code, name and category look-ups on an imported article code list. */
@RunWith(RobolectricTestRunner.class)
public class TillCatalogueTest {

    @Before
    public void importCodeList() {
        TillFixture.logIn(true);
    }

    @After
    public void logOut() {
        TillFixture.logOut();
    }

    @Test
    public void priceIsFoundByCodeOrBarcode() {
        assertEquals(0, new BigDecimal("1.20").compareTo(TillCatalogue.defaultPrice("101")));
        assertEquals(0, new BigDecimal("1.20").compareTo(TillCatalogue.defaultPrice("3830001")));
        // The row's price "1.234,50" uses a dot for thousands and a comma for decimals, and the
        // padded code " 102 " still finds its row.
        assertEquals(0, new BigDecimal("1234.50").compareTo(TillCatalogue.defaultPrice(" 102 ")));
    }

    @Test
    public void unknownOrUnpricedArticlesHaveNoPrice() {
        // Article 301 has a row but an empty price, so it gets null just like the unknown 999 and
        // a null code.
        assertNull(TillCatalogue.defaultPrice("301"));
        assertNull(TillCatalogue.defaultPrice("999"));
        assertNull(TillCatalogue.defaultPrice(null));
    }

    @Test
    public void barcodeGivesTheArticleCodeAndNameComesFromTheRow() {
        assertEquals("201", TillCatalogue.sifraOf("3830201"));
        // A code that is no known barcode comes back unchanged.
        assertEquals("999", TillCatalogue.sifraOf("999"));
        assertEquals("Čaj", TillCatalogue.nameOf(GGlobals.articleBySifra.get("102")));
    }

    @Test
    public void categoryIsTheTouchscreenGroupEvenForATileKeyedByBarcode() {
        // Coffee's tile is keyed by its barcode 3830001, yet the article code 101 still finds the
        // Pijače group. A code on no tile gives an empty string.
        assertEquals("Pijače", TillCatalogue.categoryOf("101"));
        assertEquals("Sladice", TillCatalogue.categoryOf("201"));
        assertEquals("", TillCatalogue.categoryOf("999"));
    }
}
