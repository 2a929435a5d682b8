package si.valrinia.POS_local.background.background_fiscalization;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.ExportOrderOperation;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/**
 * Re-fiscalizes stored invoices that already have a ZOI but are not fiscalized yet,
 * once the device gets online again.
 */
public final class FiscalizationRetry {

    private static final String TAG = "FiscalizationRetry";

    /**
     * A single thread, so passes always run one after another and never overlap.
     */
    private static final ExecutorService PASSES = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean passWaiting = new AtomicBoolean();

    // Invoices that were refused in this session for reasons other than being offline;
    // they are not retried again.
    private static final Set<Integer> givenUp = Collections.synchronizedSet(new HashSet<>());

    /**
     * Non-null only while a callback is registered; this guards against registering twice.
     */
    private static ConnectivityManager.NetworkCallback watching;

    private FiscalizationRetry() { }

    /**
     * Fiscalizes every invoice that is waiting for it. Lets only one such pass be queued at
     * a time.
     */
    public static void retryPending(final android.app.Activity activity) {
        if (!GGlobals.useFiscallization) return;
        // passWaiting is true only while a pass is queued but not started. Clearing it at the
        // start of run() lets a reconnect during a running pass queue exactly one more.
        if (!passWaiting.compareAndSet(false, true)) return;

        PASSES.execute(new Runnable() {
            @Override public void run() {
                passWaiting.set(false);
                try {
                    pass(activity);
                } catch (Exception e) {
                    Log.w(TAG, "Retry pass failed", e);
                }
            }
        });
    }

    /** Starts listening for the moment the device gets online again. */
    public static void startWatching(final android.app.Activity activity) {
        if (!GGlobals.useFiscallization) return;
        if (watching != null) return;

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;

        watching = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                retryPending(activity);
            }
        };

        try {
            cm.registerDefaultNetworkCallback(watching);
        } catch (Exception e) {
            Log.w(TAG, "Cannot watch the connection", e);
            // Reset so a later startWatching call can try again.
            watching = null;
        }
    }

    /** Stops listening for the connection. */
    public static void stopWatching(android.app.Activity activity) {
        if (watching == null) return;

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                cm.unregisterNetworkCallback(watching);
            } catch (Exception e) {
                Log.w(TAG, "Cannot stop watching the connection", e);
            }
        }
        // Cleared even if unregistering failed, so the next startWatching registers afresh.
        watching = null;
    }

    private static void pass(android.app.Activity activity) {
        FursFiscalData data = GPersistentFursData.GetOrNull();
        // Without FURS data, or once it is closed, nothing is retried.
        if (data == null) return;
        if (data.isClosed()) return;

        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());

        List<OrderViewModel> unfiscalized = store.getUnfiscalizedRacuni();

        List<String> refused = new ArrayList<>(); //invoice numbers with the reason they were refused

        for (OrderViewModel r : unfiscalized) {
            // givenUp is keyed by id, so orders without one cannot be tracked and are skipped.
            if (r.getId() == null) continue;
            if (givenUp.contains(r.getId())) continue;
            //only invoices that already have a ZOI are retried
            if (r.getZoi() == null || r.getZoi().isEmpty()) continue;

            try {
                // export() returns null when data is kept on the device, so no export follows
                // then.
                new FiscallizeOperation(activity, true, export(activity)).quietly().Execute(new HashMap<>(), r);
            } catch (Exception e) {
                if (FiscallizeOperation.isOffline(e)) {
                    // Offline failures are not added to givenUp; those invoices stay eligible for
                    // the next pass.
                    break; //it went offline again - leave the rest for the next pass
                }

                Log.w(TAG, "Racun " + r.getInvoiceNumber() + " was refused on retry", e);
                givenUp.add(r.getId());
                refused.add(r.getInvoiceNumber() + ": " + FiscallizeOperation.message(e));
            }
        }

        // The user is told only about refusals, not about successes or offline stops.
        if (!refused.isEmpty()) say(activity, refused);
    }

    private static ExportOrderOperation export(android.app.Activity activity) {
        //data kept on the device is not exported, so there is no need for the operation
        if (Provisioning.keepsDataOnDevice()) return null;

        return new ExportOrderOperation(activity, true, (r) -> { }, null);
    }

    private static void say(final android.app.Activity activity, final List<String> invoiceNumbers) {
        StringBuilder message = new StringBuilder("Naknadna fiskalizacija teh računov ni uspela:\n\n");
        // Each entry already reads "number: reason".
        for (String nr : invoiceNumbers) message.append(nr).append('\n');
        message.append("\nFiskalizirate jih lahko ročno v pregledu računov.");

        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // A pass can finish after the activity is gone; no dialog is shown then.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Utility.showWarningDialog(activity, message.toString());
                }
            }
        });
    }
}
