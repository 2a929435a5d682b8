/*
 * Loads the orders behind a settlement report and keeps those of one document type: invoices
 * ("racun") or delivery notes ("dobavnica").
 */
package si.valrinia.POS_local.obracun;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;

public class ObracunOrdersRetriever
{
    private final Context context;

    public ObracunOrdersRetriever(Context context)
    {
        // Keeps the application context, so the retriever does not hold on to an Activity passed
        // in.
        this.context = context.getApplicationContext();
    }

    public List<OrderViewModel> getInvoices(Obracun zObracun)
    {
        return ofType(zObracun, "racun");
    }

    public List<OrderViewModel> getDobavnice(Obracun zObracun)
    {
        return ofType(zObracun, "dobavnica");
    }

    private List<OrderViewModel> ofType(Obracun zObracun, String type)
    {
        OrderStore store = OrderStore.Factory.getStore(context);

        // Id 0 means the pending X report, so the pending orders are used; any other id loads the
        // orders stored under that Z report.
        List<OrderViewModel> all = zObracun.getId() == 0
                ? store.getPendingOrders()
                : store.getOrdersOfZReport(zObracun.getId());

        List<OrderViewModel> result = new ArrayList<>();
        // The document type must match exactly, case included; orders of other types are dropped,
        // and an order with a null type is skipped without error.
        for (OrderViewModel order : all)
            if (type.equals(order.getDocumentType()))
                result.add(order);

        return result;
    }
}
