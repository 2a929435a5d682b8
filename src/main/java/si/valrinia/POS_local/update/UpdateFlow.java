package si.valrinia.POS_local.update;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import si.valrinia.POS_local.logging.EventLog;

/**
 * The whole update interaction on an activity: it checks, asks, downloads and
 * hands over to the installer, and says plainly whatever goes wrong on the
 * way.
 *
 * Two ways to ask. {@link #checkOnLogin} says nothing while all is well, but
 * asks if a newer version is waiting. {@link #checkManually} answers either way.
 */
public class UpdateFlow {

    /**
     * The activity every dialog, toast and UI post goes through; each of them checks first that it
     * is still alive.
     */
    private final Activity activity;
    /**
     * Whether to say something while nothing else is happening. The manual check says always; the
     * one at login says only when a newer version is actually waiting.
     */
    private final boolean loud;

    /**
     * Each check gets its own instance, so two checks running at once share no state.
     */
    private UpdateFlow(Activity activity, boolean loud) {
        this.activity = activity;
        this.loud = loud;
    }

    /** Manual entry point: reports every outcome. */
    public static void checkManually(Activity activity) {
        new UpdateFlow(activity, true).start();
    }

    /** Silent login check: says nothing when the application is already current. */
    public static void checkOnLogin(Activity activity) {
        new UpdateFlow(activity, false).start();
    }

    /**
     * Runs on the UI thread, where the toast is shown. The manifest is fetched on a background
     * thread because it goes over the network.
     */
    private void start() {
        if (loud) {
            toast("Preverjam različico...");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Final so the UI lambda below can capture it.
                final UpdateManifest manifest;
                try {
                    manifest = UpdateChecker.fetch();
                } catch (Exception e) {
                    if (loud) {
                        // Failures are reported only on a manual check.
                        onUi(() -> error("Preverjanje ni uspelo", e.getMessage()));
                    }
                    return;
                }
                onUi(() -> {
                    if (UpdateChecker.isNewer(manifest)) {
                        promptToDownload(manifest);
                    } else if (loud) {
                        info("Različica je posodobljena",
                                "Uporabljate najnovejšo različico (" + UpdateChecker.currentVersionName() + ").");
                    }
                    // Current and silent: nothing to report, nothing interrupted.
                });
            }
        }).start();
    }

    private void promptToDownload(UpdateManifest manifest) {
        // A dialog cannot be shown for an activity that is finishing, so every dialog here is
        // guarded by gone() first.
        if (gone()) {
            return;
        }
        String message = "Na voljo je nova različica " + manifest.getVersion() + ".\n" +
                "Trenutno uporabljate " + UpdateChecker.currentVersionName() + ".\n\n" +
                "Ali jo želite prenesti in namestiti?";
        new AlertDialog.Builder(activity)
                .setTitle("Posodobitev aplikacije")
                .setMessage(message)
                .setPositiveButton("Prenesi", (dialog, which) -> beginDownload(manifest))
                .setNegativeButton("Pozneje", null)
                .show();
    }

    private void beginDownload(UpdateManifest manifest) {
        if (gone()) {
            return;
        }
        // Downloading without the install permission would be wasted. The user turns it on in
        // settings and presses Prenesi again, because the flow does not resume by itself.
        if (!ApkInstaller.canInstall(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Dovoljenje za namestitev")
                    .setMessage("Za posodobitev mora aplikacija imeti dovoljenje za nameščanje. " +
                            "Vklopite ga v nastavitvah, nato znova pritisnite Prenesi.")
                    .setPositiveButton("Nastavitve", (dialog, which) -> ApkInstaller.openUnknownSourcesSettings(activity))
                    .setNegativeButton("Prekliči", null)
                    .show();
            return;
        }

        // Stays indeterminate until the first percentage arrives. The max is 100, so a percentage
        // is set as it is.
        final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(true);
        final TextView label = new TextView(activity);
        label.setText("Prenašam posodobitev...");
        label.setPadding(0, 0, 0, 24);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(60, 50, 60, 20);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(label);
        box.addView(bar);

        // Not cancelable: it closes only through the success and failure paths below, and both of
        // them dismiss it.
        final AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Posodobitev")
                .setView(box)
                .setCancelable(false)
                .create();
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread. Each progress report is posted to the UI thread,
                    // because views may only be touched there.
                    final File apk = ApkDownloader.download(activity, manifest, percent ->
                            onUi(() -> {
                                bar.setIndeterminate(false);
                                bar.setProgress(percent);
                                label.setText("Prenašam posodobitev... " + percent + "%");
                            }));
                    onUi(() -> {
                        dismiss(progress);
                        // A failed install is reported apart from a failed download, so the
                        // message says which step broke.
                        try {
                            // Logged before the installer is asked to start.
                            EventLog.updateStarted(UpdateChecker.currentVersionName(), manifest.getVersion());
                            ApkInstaller.install(activity, apk);
                        } catch (Exception e) {
                            error("Namestitev ni uspela", e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    // The progress dialog is closed before the error is shown, so the error is not
                    // left behind it.
                    onUi(() -> {
                        dismiss(progress);
                        error("Prenos ni uspel", e.getMessage());
                    });
                }
            }
        }).start();
    }

    /**
     * A null activity and a finishing one both count as gone. Every UI step then returns quietly.
     */
    private boolean gone() {
        return activity == null || activity.isFinishing();
    }

    /**
     * Checked before posting and again when the post runs (below), because the activity can finish
     * in between.
     */
    private void onUi(Runnable runnable) {
        if (gone()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (gone()) {
                return;   // the activity went away while the work ran
            }
            runnable.run();
        });
    }

    /**
     * Called from both ends of the download. It accepts a dialog that is null, already closed or
     * whose window is gone.
     */
    private void dismiss(AlertDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignore) {
            // the window was already gone; nothing to close
        }
    }

    private void info(String title, String message) {
        if (gone()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }

    private void error(String title, String message) {
        // Exceptions can carry no message. A null or empty one becomes a generic text, so the
        // dialog is never blank.
        info(title, message == null || message.isEmpty() ? "Prišlo je do napake." : message);
    }

    private void toast(String text) {
        if (gone()) {
            return;
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
