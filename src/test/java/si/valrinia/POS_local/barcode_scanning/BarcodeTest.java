/*
 * Covers barcodes in three places. On the till, text typed into the scanner field and followed by
 * Enter adds the matching article to the current order. On the article form, the hint updates as
 * the barcode text changes. Ean.check is also tested directly on 8-, 12-, 13- and 14-digit codes.
 * The screen tests log in through TillFixture first.
 */
package si.valrinia.POS_local.barcode_scanning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleFormActivity;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillFixture;
import si.valrinia.POS_local.till.TillOrder;

/** Barcodes: the hardware scanner on the till, and the EAN check digit on the article form. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    @Test
    public void aScannedBarcodeAddsTheArticleToTheOrder() throws Exception {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        TillActivity till = Robolectric.buildActivity(TillActivity.class).setup().get();
        EditText gun = till.findViewById(R.id.till_barcode_gun);

        gun.setText("3830001");
        // A scanner types the code and then Enter; sending both the down and up events covers a
        // handler that listens to either.
        gun.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        gun.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Lets the work posted by the key handler finish before the order is read.
        shadowOf(Looper.getMainLooper()).idle();

        // compareTo ignores scale, so a quantity stored as 1.00 still equals one; article 101 is
        // the one expected to carry this barcode.
        assertEquals(0, BigDecimal.ONE.compareTo(TillOrder.quantityOf(till.getCursor(), "101")));
        // An emptied field is ready for the next scan.
        assertEquals("", gun.getText().toString());
    }

    @Test
    public void theArticleFormChecksTheBarcodesCheckDigit() {
        TillFixture.logIn(false);
        ArticleFormActivity form = Robolectric.buildActivity(ArticleFormActivity.class).setup().get();
        EditText barcode = form.findViewById(R.id.article_barcode);
        TextView hint = form.findViewById(R.id.article_barcode_hint);

        // For 400638133393 the weights 1,3,1,3... give 4+0+0+18+3+24+1+9+3+9+9+9 = 89, so the
        // check digit is (10 - 9) % 10 = 1. A final 2 is rejected and a final 1 is accepted, and
        // the hint changes on each setText without any click.
        barcode.setText("4006381333932");
        assertEquals("Kontrolna številka se ne ujema. Preveri barkodo.", hint.getText().toString());
        barcode.setText("4006381333931");
        assertEquals("Barkoda je veljavna.", hint.getText().toString());
    }

    @Test
    public void eanCheckDigitsOfEveryLength() {
        // For 9638507 the weights 3,1,3... give 27+6+9+8+15+0+21 = 86, so the check digit is 4; a
        // final 5, as in 96385075, is INVALID.
        assertEquals(Ean.Result.VALID, Ean.check("96385074"));
        assertEquals(Ean.Result.VALID, Ean.check("036000291452"));
        // Surrounding spaces are trimmed before the check.
        assertEquals(Ean.Result.VALID, Ean.check(" 4006381333931 "));
        assertEquals(Ean.Result.VALID, Ean.check("00012345600012"));
        assertEquals(Ean.Result.INVALID, Ean.check("96385075"));
        // Ten digits is not an EAN length, and a letter or an empty string cannot be checked at
        // all, so all three give NOT_EAN rather than INVALID.
        assertEquals(Ean.Result.NOT_EAN, Ean.check("4006381333"));
        assertEquals(Ean.Result.NOT_EAN, Ean.check("40063813339X1"));
        assertEquals(Ean.Result.NOT_EAN, Ean.check(""));
    }
}
