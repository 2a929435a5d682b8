/*
 * Thin wrapper around EllyTransactionFlow that the dialog mediator drives. startPayment runs the
 * blocking setup for a new transaction. checkState returns the current status, or null while no
 * payment or void model exists yet. abandon asks the service to cancel the tracked payment. The
 * two status consumers built in the constructor share a main-looper Handler.
 */
package si.valrinia.POS_local.ellypos.android;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import si.valrinia.POS_local.ellypos.EllyConfigModel;
import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;

public class EllyPaymentFlow{
    private boolean externalPaymentStarted = false;
    private int error = 0;
    /**
     * Bound to the main looper, so any posted task would run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    EllyTransactionFlow flow;

    Consumer<EllyPaymentStatusModel> onTransactionSuccess;
    Consumer<EllyPaymentStatusModel> onTransactionFailure;

    /**
     * onError is handed straight to the transaction flow, which calls it with the server's error
     * text when a payment cannot be started.
     */
    public EllyPaymentFlow(EllyConfigModel ellyConfig, Consumer<String> onError) {
        flow = new EllyTransactionFlow(ellyConfig, onError);

        onTransactionSuccess = (var status) -> {
            saveTransactionToDatabase(status);

            error = 0;

        };

        onTransactionFailure = (var status) -> {
            handler.removeCallbacksAndMessages(null); // removes all tasks in the queue
        };

    }

    /**
     * Blocks on service calls, so it must run off the UI thread. externalPaymentStarted is set
     * only if newTransactionFlow returns without throwing.
     */
    public void startPayment(double value) throws Exception, IOException, ExecutionException, InterruptedException {

        flow.newTransactionFlow(value);

        externalPaymentStarted = true;
    }

    public EllyPaymentStatusModel checkState() throws IOException, ExecutionException, InterruptedException{

        return existingTransactionFlow();
    }

    private EllyPaymentStatusModel existingTransactionFlow() throws IOException, ExecutionException, InterruptedException {

        // Null tells the caller that no status is available yet; the mediator treats that as a
        // failure.
        if (flow.isEverythingNull())
            return null;

        return flow.getPaymentInfo();
    }

    private void pause(int value) {
        try {
            Thread.sleep(value);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean andersenTest() {
        return false;

    }

    public void abandon() {
        flow.abandon();
    }

    private void saveTransactionToDatabase(EllyPaymentStatusModel ellyStatus){
    }


}
