/*
 * A chain step that sends a finished order to the back end and then records that it was exported
 * in the local OrderStore. A fiscal invoice goes through RacunExporter; anything else goes through
 * OrderExporter as a plain order. Export failures are handed to the onFail consumer and the chain
 * still continues. A failure to write the local copy after the export is thrown and stops the
 * chain. Test invoices skip both steps.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.exporting.OrderExporter;
import si.valrinia.POS_local.orders_full.exporting.racun.RacunExporter;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class ExportOrderOperation extends FinishingOperationBase implements IFinishingOperation {

    boolean fiscal;
    Consumer<Exception> onFail;

    public ExportOrderOperation(Activity aOrdersTab, boolean fiscal, Consumer<Exception> onFail, IFinishingOperation next) {
        super(aOrdersTab, next);
        this.fiscal = fiscal;
        this.onFail = onFail;
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        if(order == null)
            throw new IllegalArgumentException("OrderViewModel cannot be null.");

        // Test invoices are passed straight on, so they are neither exported nor written to the
        // store.
        if(TestIssuing.isTestRacun(order)) {
            if(next != null)
                next.Execute(extras, order);
            return;
        }

        try {
            if(fiscal) {
                IDataAccessor dataAccessor = DataAccessorSingleton.getInstance();
                // The comparison is case-sensitive, so only the exact lowercase document type
                // selects the delivery-note export.
                boolean delivery = "dobavnica".equals(order.getDocumentType());
                RacunExporter exporter = new RacunExporter(activity, dataAccessor, delivery);
                exporter.Export(order);
            } else {
                OrderExporter exporter = new OrderExporter(DataAccessorSingleton.getInstance());
                exporter.exportOrder(order);
            }
            //success
            order.setExported(true);
        } catch (Exception exc) {
            onFail.accept(exc);
        }

        // The flag is read back from the order rather than tracked here, so an order marked
        // exported earlier is also written to the store even if this export failed.
        if(order.getExported()) {
            try {
                OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
                store.updateOrder(order);
            } catch (Exception exc) {
                throw new Exception("Opozorilo: račun je bil izvožen vendar tega v lokalno bazo ni bilo mogoče vpisati!");
            }
        }

        if(next != null)
            next.Execute(extras, order);
    }
}
