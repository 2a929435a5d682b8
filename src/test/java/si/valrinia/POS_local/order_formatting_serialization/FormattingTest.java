/*
 * Checks how lists and documents become text. Serialization writes a list as buyer name, buyer
 * code, then one comma-separated entry per line. RacunFormatter turns a saved document into
 * printable lines. Documents come from Orders.save on table 1, issued by the operator TillFixture
 * logs in.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.order_finishing.Orders;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillFixture;

/** The exported content of a list and the printed form of invoices and delivery notes. */
@RunWith(RobolectricTestRunner.class)
public class FormattingTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void aListIsSerializedWithItsBuyerAndSeparations() {
        // The price is given with a comma and comes out with a dot.
        Row line = OrderLines.emptyRow();
        OrderLines.set(line, OrderLines.BARCODE, "383");
        OrderLines.set(line, OrderLines.PRICE, "1,50");
        OrderLines.set(line, OrderLines.QUANTITY, "2");
        OrderLines.set(line, OrderLines.COMMENT, "brez");
        Row buyer = OrderLines.emptyRow();
        OrderLines.set(buyer, OrderLines.CODE, "K1");
        OrderLines.set(buyer, OrderLines.NAME, "Kupec d.o.o.");
        ArrayList<Row> rows = new ArrayList<>(List.of(line, OrderLines.separatorRow()));

        String content = Serialization.simpleSerializeOrderList(new OrderList(rows, OrderLines.headerRow()), buyer);

        // Buyer name comes before code, each line ends with a semicolon, and the separator is
        // written as LOCITEV; the header row adds nothing.
        assertEquals("Kupec d.o.o.|K1|383,1.50,2,brez;LOCITEV;", content);
        // Without a buyer, both fields stay empty but the two pipes remain.
        assertEquals("||LOCITEV;", Serialization.simpleSerializeOrderList(
                new OrderList(new ArrayList<>(List.of(OrderLines.separatorRow())), OrderLines.headerRow()), null));
    }

    @Test
    public void anInvoiceWithoutZoiIsNotPrinted() throws Exception {
        // Saved without fiscal data, so the document has no ZOI.
        OrderViewModel order = Orders.save(activity, "Gotovina", "3830001");
        try {
            new RacunFormatter(TestIssuing.data(), 32).Format(order);
            fail("printed without a ZOI");
        } catch (RuntimeException expected) {
            assertEquals("Ne morem tiskati računa s praznim ZOI!", expected.getMessage());
        }
    }

    @Test
    public void aDeliveryNoteCarriesTheOperatorAndTheReceiversSignature() throws Exception {
        OrderViewModel order = Orders.save(activity, "Gotovina", "3830001", "3830201");
        // Changed only on the in-memory model, which the formatter reads; the delivery-note layout
        // follows from it.
        order.setPaymentMethod("Dobavnica");
        // Any bitmap serves as the receiver's signature.
        order.setSignature(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));

        List<String> lines = new RacunFormatter(TestIssuing.data(), 32).Format(order);

        String text = String.join("\n", lines);
        assertTrue(text, text.contains("Kava"));
        assertTrue(text, text.contains("Operater: ana\n\nPodpis prejemnika:"));
        // The signature is the last printed line.
        assertTrue(text, SignatureLine.isIn(lines.get(lines.size() - 1)));
    }
}
