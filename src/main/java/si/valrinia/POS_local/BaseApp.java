/*
 * Initializes process-wide state once at application start: it copies the application context and
 * product flags into GGlobals, loads the scanning speed, and touches the order, meta and document
 * text stores. It then loads the fiscalization certificate and binds the printer service when the
 * device has one.
 */
package si.valrinia.POS_local;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.cards.settings.ScanningSpeed;
import si.valrinia.POS_local.data.sqlite.DocumentTexts;
import si.valrinia.POS_local.data.sqlite.Meta;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinterService;

public class BaseApp extends MultiDexApplication {

    public static boolean IS_SUNMI;

    @Override
    public void onCreate() {
        super.onCreate();

        // These are set before the remaining steps, so anything those steps run that reads
        // GGlobals already sees them.
        GGlobals.APPLICATION_CONTEXT = getApplicationContext();
        GGlobals.useFiscallization = Product.fiscalizes();
        GGlobals.IS_PRODUCTION = Product.isProduction();

        // PREFERRED SCANNING SPEED
        ScanningSpeed.load();

        EventLog.noteAppVersion();
        OrderStore.Factory.getStore(getApplicationContext());
        Meta.stamp(getApplicationContext());
        DocumentTexts.sync(getApplicationContext());

        // A certificate failure is only logged, so the app still starts without a loaded
        // certificate.
        try {
            PersistedFiscallizationCertificate.initialize(getApplicationContext());
        } catch (Exception e) {
            Log.e("BaseApp", "Fiscalization certificate initialization failed", e);
        }

        // The result is recorded once per process in IS_SUNMI, and binding is skipped on devices
        // without the service.
        IS_SUNMI = SunmiPrinterService.isPresent();
        if (IS_SUNMI) {
            SunmiPrinterService.getInstance().bind();
        }
    }

}
