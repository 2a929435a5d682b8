/*
 * Reads the stored fiscal data under the "printing" key and hands it to a caller's consumer, which
 * runs on the UI thread. When the read throws, an error dialog is shown and the consumer is never
 * called.
 */
package si.valrinia.POS_local.export.cumulative;

import android.app.Activity;

import java.util.function.Consumer;

import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/**
 * Reads the fiscal data a printout is composed with and hands it to onData on the UI thread.
 */
public class SecurePrintGetCredentials {

    private final Activity activity;
    private final Consumer<FursFiscalData> onData;

    public SecurePrintGetCredentials(Activity activity, Consumer<FursFiscalData> onData) {
        this.activity = activity;
        this.onData = onData;
    }

    public void print() {
        final FursFiscalData data;
        try {
            data = GPersistentFursData.Get("printing");
        } catch (Exception e) {
            Utility.showErrorDialog(activity, "Podatkov za izpis ni bilo mogoče prebrati.", e);
            return;
        }
        // Reached only after a successful read; data is final so the lambda can capture it.
        activity.runOnUiThread(() -> onData.accept(data));
    }
}
