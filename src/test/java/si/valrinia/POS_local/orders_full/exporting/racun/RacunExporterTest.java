/*
 * Checks RacunExporter and OrderExporter against the file store server. A document built from
 * table 1's cursor is uploaded as JSON named premise-device-number-eslog.xml, with price and
 * quantity multiplied by 100. Each test starts with a fresh account and the accessor registered as
 * the shared instance, and stops the server afterwards. A third constructor flag exports the
 * document as a delivery note, which carries its number with a minus sign. Both failing exports
 * tested throw and leave no extra file.
 */
package si.valrinia.POS_local.orders_full.exporting.racun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.order_finishing.OrderViewModelCreator;
import si.valrinia.POS_local.orders_full.exporting.OrderExporter;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillFixture;

/** Exporting finished documents to the data server (its stand-in listens on production.example). */
@RunWith(RobolectricTestRunner.class)
public class RacunExporterTest {

    private static final String KEY = "12345678_geslo";
    private FileStoreServer server;

    @Before
    public void setUp() throws Exception {
        TillFixture.logIn(false);
        // A tax number different from the key's, so the JSON shows which one is exported.
        GGlobals.vpisaniOperater.taxnum = "87654321";
        server = FileStoreServer.start();
        server.createAccount(KEY);
        // The callback registers the accessor as the shared instance.
        new BiroboxDataAccessor(KEY, DataAccessorSingleton::setInstance);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static OrderViewModel document() throws Exception {
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(1);
        cursor.clearOrderList();
        // The second 3830001 adds to the first line, so index 1 below is the 3830201 line, as the
        // assertions expect.
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830201"));
        cursor.setDiscount(1, "10");
        cursor.setComment(1, "brez smetane");
        OrderViewModel order = new OrderViewModelCreator(cursor, GGlobals.vpisaniOperater).setAllValues("", "Gotovina");
        order.setInvoiceNumber("7");
        // Premise PP1, device B1 and number 7 give the file name PP1-B1-7-eslog.xml.
        order.setBusinessPremiseId("PP1");
        order.setElectronicDeviceId("B1");
        return order;
    }

    private JsonObject uploaded(String name) {
        // The file list goes into the failure message.
        assertTrue(server.files(KEY).toString(), server.files(KEY).contains(name));
        return JsonParser.parseString(new String(server.get(KEY, name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void invoiceIsUploadedUnderItsFiscalNameWithLinesInCents() throws Exception {
        // Export runs synchronously, so the file is there when it returns.
        new RacunExporter(null, DataAccessorSingleton.getInstance(), false).Export(document());

        JsonObject json = uploaded("PP1-B1-7-eslog.xml");
        assertEquals("7", json.get("invoiceId").getAsString());
        assertEquals("ana", json.getAsJsonObject("valriniaUser").get("username").getAsString());
        assertEquals("87654321", json.getAsJsonObject("valriniaUser").get("taxnum").getAsString());
        assertEquals("Gotovina", json.getAsJsonObject("paymentMethod").get("name").getAsString());
        JsonArray lines = json.getAsJsonArray("specifications");
        assertEquals(2, lines.size());
        JsonObject kava = lines.get(0).getAsJsonObject();
        assertEquals("101", kava.get("sifra").getAsString());
        // Two coffees at 1.20 give 2.40, sent as 240; quantity 2 is sent as 200.
        assertEquals("240", kava.get("cena").getAsString());
        assertEquals("200", kava.get("quantity").getAsString());
        JsonObject torta = lines.get(1).getAsJsonObject();
        // The discount percentage is sent as given, not scaled.
        assertEquals("10", torta.get("popust").getAsString());
        assertEquals("brez smetane", torta.get("comment").getAsString());
        // Local date and time to the second, with zero milliseconds and no zone.
        assertTrue(json.get("dateOfIssue").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.000"));
    }

    @Test
    public void dobavnicaIsExportedUnderANegativeNumberAndStornoQuantitiesAreNegative() throws Exception {
        OrderViewModel order = document();
        order.setIsStornoInvoice(true);
        // true exports the order as a delivery note, whatever its own payment method.
        new RacunExporter(null, DataAccessorSingleton.getInstance(), true).Export(order);

        // The number carries its minus sign, hence the double dash in the name.
        JsonObject json = uploaded("PP1-B1--7-eslog.xml");
        assertEquals("-7", json.get("invoiceId").getAsString());
        assertEquals("Dobavnica", json.getAsJsonObject("paymentMethod").get("name").getAsString());
        // The storno flag negates quantities, so 2 becomes -200.
        assertEquals("-200", json.getAsJsonArray("specifications").get(0).getAsJsonObject().get("quantity").getAsString());
    }

    @Test
    public void anInvoiceIsNeverExportedTwice() throws Exception {
        new RacunExporter(null, DataAccessorSingleton.getInstance(), false).Export(document());
        try {
            // A new model with the same number is also refused, so the check does not rest on the
            // first model's state.
            new RacunExporter(null, DataAccessorSingleton.getInstance(), false).Export(document());
            fail();
        } catch (Exception expected) {
            assertEquals(1, server.files(KEY).size());
        }
    }

    @Test
    public void unknownPaymentMethodStopsTheExport() throws Exception {
        OrderViewModel order = document();
        order.setPaymentMethod("Zlato");
        try {
            new RacunExporter(null, DataAccessorSingleton.getInstance(), false).Export(order);
            fail();
        } catch (Exception expected) {
            // The payment method is checked before anything is uploaded.
            assertTrue(server.files(KEY).isEmpty());
        }
    }

    @Test
    public void orderExportUploadsTheOrderContent() throws Exception {
        OrderViewModel order = document();
        new OrderExporter(DataAccessorSingleton.getInstance()).exportOrder(order);

        String name = server.files(KEY).get(0);
        // Named after number 7 with .txt; the body is the order content in UTF-8.
        assertTrue(name, name.endsWith("-7.txt"));
        assertEquals(order.getContent(), new String(server.get(KEY, name), StandardCharsets.UTF_8));
    }
}
