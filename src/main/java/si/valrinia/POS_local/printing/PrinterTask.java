package si.valrinia.POS_local.printing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;

/**
 * Runs printer work off the UI thread behind a progress dialog, one job at a time, and reports
 * back on the UI thread.
 */
public final class PrinterTask {

    /** Printer work; it may block. */
    public interface Work {
        void run() throws Exception;
    }

    /** The printer drivers are single objects with shared state, so jobs run one after another. */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    private PrinterTask() {}

    public static void go(Activity a, String progressMessage, Work work, Runnable onSuccess, Consumer<Exception> onError) {
        ApplicationStatusDisplayer.progressOpen(a, "Prosimo počakajte...", progressMessage);
        Handler ui = new Handler(Looper.getMainLooper());
        QUEUE.execute(() -> {
            Exception failure = null;
            try {
                work.run();
            } catch (Exception e) {
                failure = e;
            }
            final Exception error = failure;
            ui.post(() -> {
                ApplicationStatusDisplayer.progressClose();
                if (error == null) {
                    if (onSuccess != null) onSuccess.run();
                } else if (onError != null) {
                    onError.accept(error);
                }
            });
        });
    }
}
