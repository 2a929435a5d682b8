package si.valrinia.POS_local;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.CategoryStore;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.DocumentTextStore;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.data.sqlite.PaymentMethodStore;
import si.valrinia.POS_local.data.sqlite.PremiseRegistrationStore;
import si.valrinia.POS_local.data.sqlite.PriceListStore;
import si.valrinia.POS_local.data.sqlite.ZReportStore;

/** Shared steps of the tests: process-wide state reset and waiting for worker threads. */
public final class TestSupport {
    private TestSupport() { }

    /** The stores and the data accessor live in statics; each test gets its own database. */
    public static void forgetProcessState() {
        ArticleStore.Factory.resetInstance();
        CategoryStore.Factory.resetInstance();
        DocumentTextStore.Factory.resetInstance();
        OperatorStore.Factory.resetInstance();
        OrderStore.Factory.resetInstance();
        PartnerStore.Factory.resetInstance();
        PaymentMethodStore.Factory.resetInstance();
        PremiseRegistrationStore.Factory.resetInstance();
        PriceListStore.Factory.resetInstance();
        ZReportStore.Factory.resetInstance();
        Database.resetInstance();
        DataAccessorSingleton.setInstance(null);
        // FileProvider keeps the roots of the first test's data folder.
        try {
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a printer's stream on a daemon thread, as the printer does; lock the result to read it. */
    public static ByteArrayOutputStream drain(InputStream printed) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = printed.read()) >= 0; ) synchronized (bytes) { bytes.write(b); }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return bytes;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The message of the dialog shown last, or "" when none is showing. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The data store stand-in; waits while port 80 is taken by another test run on this machine. */
    public static FileStoreServer fileStore() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return FileStoreServer.start();
            } catch (java.net.BindException taken) {
                if (System.currentTimeMillis() > end) throw taken;
                Thread.sleep(200);
            }
        }
    }
}
