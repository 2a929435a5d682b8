/*
 * Runs one payment's lifecycle off the UI thread and reports back to the dialog. start calls
 * flow.startPayment on a worker thread, and then a polling thread checks the status once per
 * interval until success, failure, timeout or cancel. onForeground can add an immediate extra
 * poll. isPolling and cancelled are volatile because several threads read them. onSuccess and
 * onFailure are synchronized and guarded so each callback fires at most once, always on the UI
 * thread.
 */
package si.valrinia.POS_local.ellypos.android.dialog;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;
import si.valrinia.POS_local.ellypos.PaymentPoll;
import si.valrinia.POS_local.ellypos.android.EllyPaymentFlow;

public class Elly_Transaction_Dialog_Mediator {
    /**
     * Milliseconds between status checks.
     */
    private static final int POLLING_INTERVAL = 1000;

    Activity activity;
    EllyPosDialogRenderer dialog;
    EllyPaymentFlow flow;
    private final long timeoutMillis;
    Consumer<EllyPaymentStatusModel> onSuccess;
    Consumer<EllyPaymentStatusModel> onNotSuccess;
    private volatile boolean isPolling;
    private long startTime;
    private volatile boolean cancelled = false;
    boolean entered = false;
    boolean enteredFailure = false;

    public Elly_Transaction_Dialog_Mediator(Activity activity, EllyPosDialogRenderer dialog, EllyPaymentFlow flow,
                                            long timeoutMillis, Consumer<EllyPaymentStatusModel> onSuccess,
                                            Consumer<EllyPaymentStatusModel> onNotSuccess) {
        this.activity = activity;
        this.dialog = dialog;
        this.flow = flow;
        this.timeoutMillis = timeoutMillis;
        this.onSuccess = onSuccess;
        this.onNotSuccess = onNotSuccess;
    }

    /**
     * If starting throws, the message is shown in the error text unless the user already
     * cancelled, and no polling begins.
     */
    public void start(double amount) {

        new Thread(() -> {
            try {
                flow.startPayment(amount);
            } catch (Exception e) {
                Log.e("EllyPosMediator", "startPayment failed", e);
                // surface the error on the UI
                if (!cancelled) {
                    runOnUiThread(() -> dialog.errorTextView.setText(e.getMessage()));
                }
                return;
            }

            // If the user cancelled while we were in flight, the flow may have
            // started a payment that we should not act on.
            if (cancelled) {
                flow.abandon();
                return;
            }

            startPolling();
        }).start();
    }

    /**
     * Only works while polling is active. The extra poll runs alongside the loop thread, and the
     * guarded result handlers keep duplicate outcomes from firing twice.
     */
    public void onForeground() {
        if (!isPolling)
            return;

        new Thread(() -> {
            try {
                pollAndProcess();
            } catch (Exception ex) {
                // ignore—loop will try again
            }
        }).start();
    }


    private void startPolling() {
        isPolling = true;
        // The deadline in both timeout checks is measured from this moment, not from when the
        // payment was requested.
        startTime = System.currentTimeMillis();


        new Thread(new Runnable() {
            public void run() {
                // Stops when isPolling goes false (cancel, timeout, success or failure) or when a
                // poll reports a final state.
                while (isPolling) {
                    try {
                        long currentTime = System.currentTimeMillis();
                        // For example, with timeoutMillis 60000 the loop stops at the first check
                        // after 60 s have passed.
                        if (currentTime - startTime > timeoutMillis) {
                            onTimeout();
                            break;
                        }

                        // Sleeps first, so the first status check happens one interval after
                        // polling starts.
                        Thread.sleep(POLLING_INTERVAL);

                        boolean finished = pollAndProcess();

                        if (finished) {
                            break;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    } catch (Exception ex) {
                        Log.w("EllyPosMediator", "Poll failed: " + ex.getMessage());
                        // The extra sleep plus the next loop's sleep leave about two intervals
                        // between a failed poll and the next attempt.
                        try {
                            Thread.sleep(POLLING_INTERVAL);
                        } catch (InterruptedException e) {
                            continue;
                        }
                        continue;
                    }
                }


            }
        }).start();

    }

    private boolean pollAndProcess() throws IOException, ExecutionException, InterruptedException {
        // Repeated here so that polls triggered by onForeground also respect the deadline.
        if (System.currentTimeMillis() - startTime > timeoutMillis) {
            onTimeout();
            return true;
        }

        EllyPaymentStatusModel result = flow.checkState();

        // A null status is treated as a failure with a null payload.
        if (result == null) {
            Log.e("EllyPosMediator", "Payment status unavailable — aborting poll");
            onFailure(null);
            return true;
        }

        String currentState = result.getStatus();

        if (PaymentPoll.succeeded(currentState)) {
            onSuccess(result);
            return true;
        }
        if (PaymentPoll.failed(currentState)) {
            onFailure(result);
            return true;
        }

        // Still in progress; the loop keeps polling.
        return false;
    }

    public void cancel() {
        cancelled = true;
        // Clearing isPolling stops the loop at its next check. cancelled makes the start thread
        // abandon a payment that finishes starting after this point.
        isPolling = false;


        // Runs on its own thread so the UI caller isn't blocked by the cancel request.
        new Thread(() -> {
            flow.abandon();
        }).start();

    }

    void onTimeout() {

        // Runs on the calling thread before the UI update. Afterwards OK shows again, and because
        // paymentFinished stays false, pressing it builds a new flow and mediator.
        flow.abandon();

        runOnUiThread(() -> {
            dialog.statusTextView.setText("Payment process timed out");
            dialog.progressBar.setVisibility(View.GONE);
            dialog.getPositiveButton().setEnabled(true);
            dialog.getPositiveButton().setVisibility(View.VISIBLE);
            isPolling = false;
        });
    }

    synchronized void onSuccess(EllyPaymentStatusModel paymentOutput) {

        if (entered)
            return;

        // The flag is set before posting, so a concurrent poll that also sees success returns here
        // without a second callback.
        entered = true;

        // Cleared immediately rather than on the UI thread, so the loop exits at its next check.
        isPolling = false;

        // Cannot modify progress bar or execute onSuccess on background thread. So runOnUiThread shall be used when we know that thread is backgrounded.
        runOnUiThread(() -> {

            dialog.progressBar.setVisibility(View.GONE);
            onSuccess.accept(paymentOutput);
        });
    }

    synchronized void onFailure(EllyPaymentStatusModel paymentOutput) {

        if (enteredFailure)
            return;

        enteredFailure = true;

        isPolling = false;

        runOnUiThread(() -> {
            dialog.progressBar.setVisibility(View.GONE);
            onNotSuccess.accept(paymentOutput);
        });
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
     * otherwise.
     */
    void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }
}
