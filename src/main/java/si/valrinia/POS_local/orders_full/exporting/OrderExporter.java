/*
 * Uploads an order's stored content as one text file, whose name joins the current local time with
 * the invoice number or, when there is none, the table.
 */
package si.valrinia.POS_local.orders_full.exporting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.IDataAccessor;

/**
 * Non-fiscal export: uploads an order's content ("[[[table]]]name|code|barcode,price,qty,comment;...")
 * to the data server as "yyyy-MM-dd HHmmss-<number or table>.txt".
 */
public class OrderExporter {
    private final IDataAccessor accessor;

    public OrderExporter(IDataAccessor accessor) {
        this.accessor = accessor;
    }

    public void exportOrder(OrderViewModel order) throws Exception {
        String number = order.getInvoiceNumber();
        // A null or blank invoice number falls back to the table, so number " 42 " gives "42", and
        // no number with table 5 gives "miza_5".
        String name = number == null || number.trim().isEmpty() ? "miza_" + order.getTableName() : number.trim();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US).format(new Date());
        accessor.UploadWithOverwrite(stamp + "-" + name + ".txt", order.getContent());
    }
}
