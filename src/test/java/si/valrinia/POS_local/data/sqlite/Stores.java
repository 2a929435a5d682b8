/*
 * Holds static helpers only. A test calls fresh in its setup before touching any store, then
 * builds rows with line and orders with order and hands them to the stores.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Test helper. Robolectric keeps static fields between tests while each test gets a new
 * data folder, so the shared database and the stores are dropped before each test and opened on
 * this test's pos.db; and an order built as the checkout builds one.
 */
public final class Stores {

    private Stores() {
    }

    public static Context fresh() {
        // The Database instance goes first. Each store Factory below keeps its own cached
        // instance, and any one left in place would still point at the previous test's database.
        Database.resetInstance();
        OrderStore.Factory.resetInstance();
        ZReportStore.Factory.resetInstance();
        PriceListStore.Factory.resetInstance();
        ArticleStore.Factory.resetInstance();
        PartnerStore.Factory.resetInstance();
        OperatorStore.Factory.resetInstance();
        PaymentMethodStore.Factory.resetInstance();
        CategoryStore.Factory.resetInstance();
        DocumentTextStore.Factory.resetInstance();
        PremiseRegistrationStore.Factory.resetInstance();
        Context app = RuntimeEnvironment.getApplication();
        // Opening the order store with this test's context lets later getStore(null) calls, as in
        // PersistentTest, reuse it.
        OrderStore.Factory.getStore(app);
        return app;
    }

    public static Row line(String code, String name, String price, String quantity, String discount) {
        // Every field is set through OrderLines by column constant and kept as the given string,
        // so prices keep their decimal comma. The tax rate is always 22.
        Row row = OrderLines.emptyRow();
        OrderLines.set(row, OrderLines.CODE, code);
        OrderLines.set(row, OrderLines.NAME, name);
        OrderLines.set(row, OrderLines.PRICE, price);
        OrderLines.set(row, OrderLines.TAX_RATE, "22");
        OrderLines.set(row, OrderLines.QUANTITY, quantity);
        OrderLines.set(row, OrderLines.DISCOUNT, discount);
        return row;
    }

    public static OrderViewModel order(String type, int number, String total, Row... lines) {
        OrderViewModel order = new OrderViewModel();
        order.setDocumentType(type);
        order.setInvoiceNumber(String.valueOf(number));
        // Each order is dated now, which puts it in the current year's numbering.
        order.setDate(new Date());
        order.setTableName("3");
        order.setPaymentMethod("Gotovina");
        order.setTotal(total);
        order.setBuyer("");
        order.setBuyerTaxNumber("");
        order.setIsSI(false);
        order.setIzstavljalecUsername("ana");
        order.setIzstavljalecTaxnum("12345678");
        order.setExported(false);
        // The varargs are copied into a mutable ArrayList, so an order given no rows gets an empty
        // list.
        order.setOriginalOrderList(new ArrayList<>(Arrays.asList(lines)));
        return order;
    }
}
