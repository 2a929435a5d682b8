package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link MizeSync#sweep()} every {@link #EVERY_SECONDS} seconds while watching is switched
 * on, on its own single-threaded executor.
 */
public final class ValriniaSyncWatcher {

    private static final long EVERY_SECONDS = 10;

    // One worker: sweeps never run at the same time.
    private static final ScheduledExecutorService SWEEPS =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Non-null exactly while a schedule is active. It is only read or written inside the
     * synchronized methods.
     */
    private static ScheduledFuture<?> scheduled;

    private ValriniaSyncWatcher() {
    }

    /**
     * Starts watching, if it is not already going and if it is switched on. The first sweep
     * runs immediately.
     */
    public static synchronized void startWatching() {
        if (scheduled != null) {
            return;
        }
        // Checked only when starting. This class does not stop a running schedule when the setting
        // changes later.
        if (!ValriniaSyncSettings.isEnabled()) {
            return;
        }
        Log.d(ValriniaSync.TAG, "watching Valrinia every " + EVERY_SECONDS + "s");
        // With a fixed delay the 10 s count from the end of one sweep, so a slow sweep never makes
        // runs pile up.
        scheduled = SWEEPS.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                MizeSync.sweep();
            }
        }, 0, EVERY_SECONDS, TimeUnit.SECONDS);
    }

    /** Stops watching. The next {@link #startWatching()} sweeps again immediately. */
    public static synchronized void stopWatching() {
        if (scheduled == null) {
            return;
        }
        // false: a sweep already running finishes and is not interrupted.
        scheduled.cancel(false);
        scheduled = null;
    }
}
