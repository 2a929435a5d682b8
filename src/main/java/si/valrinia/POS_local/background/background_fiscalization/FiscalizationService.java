package si.valrinia.POS_local.background.background_fiscalization;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

/**
 * One-shot service: checks the stored invoices once, posts the result on EventBus and stops
 * itself.
 */
public class FiscalizationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startid){
        // Check for unfiscalized invoices on a background thread
        new Thread(() -> {
            try {
                // Waits 5 s before checking. An interrupted sleep just continues early.
                Thread.sleep(5000);
            } catch (Exception e) { }

            // Runs on this worker thread because onStartCommand is called on the main thread.
            FiscalizationEvent unfiscallizedEvent = checkAndHandleUnfiscalizedInvoices(this.getApplicationContext());

            // Post the event to EventBus.
            EventBus.getDefault().post(unfiscallizedEvent);

            // Stop the service after the work is done
            stopSelf();
        }).start();

        // If the system kills the service, it will not restart
        return START_NOT_STICKY;
    }

    /**
     * Never throws; any failure comes back as an event carrying the exception.
     */
    public static FiscalizationEvent checkAndHandleUnfiscalizedInvoices(Context context) {
        try {
            // Retrieve all orders and keep only the invoices
            List<OrderViewModel> allOrders = OrderStore.Factory.getStore(context).getAllOrders();
            List<OrderViewModel> racuniOrders = new ArrayList<>();

            for (OrderViewModel order : allOrders) {
                if ("racun".equals(order.getDocumentType())) {
                    racuniOrders.add(order);
                }
            }


            List<OrderViewModel> nonCriticalUnfiscallizedInvoices = new ArrayList<>();
            List<OrderViewModel> criticalOverdueInvoices = new ArrayList<>();

            Date currentDate = new Date();

            for (OrderViewModel order : racuniOrders) {
                // Check if the order has an EOR or is a test racun
                if ((order.getEor() != null && !order.getEor().isEmpty()) || TestIssuing.isTestRacun(order)) {
                    continue; // Skip orders that have an EOR or are test racuni
                }

                long timeDifference = currentDate.getTime() - order.getDate().getTime();
                long fortyEightHoursInMilis = 48 * 60 * 60 * 1000;

                // Strictly greater: an invoice exactly 48 h old is not overdue yet.
                if (timeDifference > fortyEightHoursInMilis) {
                    // Order is overdue
                    criticalOverdueInvoices.add(order);
                }

                // Overdue invoices go into this list too, so it holds every unfiscalized invoice,
                // and the consumer can offer them all after service mode.
                nonCriticalUnfiscallizedInvoices.add(order);
            }

            return new FiscalizationEvent(nonCriticalUnfiscallizedInvoices, criticalOverdueInvoices);
        } catch (Exception ex){
            return new FiscalizationEvent(ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
}
