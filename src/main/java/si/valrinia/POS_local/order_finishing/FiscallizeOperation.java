/*
 * Reports an order to FURS as one step of a finishing chain and then passes the order on. Execute
 * refuses orders that already carry an EOR and passes test invoices straight through. Otherwise,
 * under a process-wide lock, it either copies the FURS data from a stored copy that was already
 * reported or reports the order afresh. A fresh report uses a regular element, or one that
 * references the original invoice for a storno, wrapped in WithPersisting. Failures are logged and
 * toasted. They stop the chain only when no ZOI exists, or when throwExceptionOnFail is set and no
 * EOR came back.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class FiscallizeOperation extends FinishingOperationBase implements IFinishingOperation {

    /** Message shown when FURS cannot be reached. */
    public static final String NO_CONNECTION = "Ni povezave s FURS. Fiskalizirajte kasneje.";

    private static final String TAG = "Fiscalization";

    /**
     * Static, so the stored-EOR check and the report happen as one step per invoice across all
     * instances and threads in the process.
     */
    private static final Object REPORTING = new Object();
    /**
     * When true, a failure that left the order without an EOR is rethrown instead of letting the
     * chain continue.
     */
    boolean throwExceptionOnFail;
    /** When set, no status toasts are shown. */
    boolean quiet;

    public FiscallizeOperation(Activity aOrdersTab, boolean throwExceptionOnFail, IFinishingOperation next) {
        super(aOrdersTab, next);
        this.throwExceptionOnFail = throwExceptionOnFail;
    }

    /** Suppress the status toasts. */
    public FiscallizeOperation quietly() {
        this.quiet = true;
        return this;
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        if(order == null)
            throw new IllegalArgumentException("Order model cannot be null.");

        // This runs before the test-invoice check, so even a test order that carries an EOR is
        // rejected.
        if(order.getEor() != null && !order.getEor().equals("")) {
            throw new IllegalArgumentException("Ne morem fiskalizirati že fiskaliziranega računa!");
        }

        final boolean isTestIssuance = TestIssuing.isTestRacun(order);

        if(isTestIssuance) {
            if(next != null)
                next.Execute(extras, order);
            return;
        }

        try {
            synchronized(REPORTING) {
                // If the stored invoice already has an EOR, adopt it instead of reporting it again.
                if (!takeOverIfAlreadyReported(order)) {
                    fiskaliziraj(order);
                }
            }
        } catch (Exception exc) {
            Log.w(TAG, "Invoice " + order.getInvoiceNumber() + " was not reported to FURS", exc);
            say(message(exc));
            // A failed report is tolerated only when a ZOI exists on the order. Without a ZOI the
            // chain always stops here, with the original exception attached as the cause.
            if(order.getZoi() == null || order.getZoi().equals("")) {
                throw new Exception("Fiskalizacija ni uspela in tudi ZOI se ni ustvaril. Prosimo, pokličite podporo nemudoma. (" + reason(exc) + ")", exc);
            }
            // With a ZOI but no EOR the default is to continue. For example, a
            // SocketTimeoutException toasts NO_CONNECTION and the next step still runs unless
            // throwExceptionOnFail is true.
            if ((order.getEor() == null || order.getEor().equals("")) && this.throwExceptionOnFail) {
                throw exc;
            }
        }

        if(next != null)
            next.Execute(extras, order);
    }

    /**
     * Copies the FURS data from the stored order if it already has an EOR.
     * Returns true when it did.
     */
    private boolean takeOverIfAlreadyReported(OrderViewModel order) {
        // An order with no id has never been stored, so there is nothing to take over.
        if (order.getId() == null) {
            return false;
        }

        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
        OrderViewModel stored = store.getOrderById(order.getId());
        if (stored == null || stored.getEor() == null || stored.getEor().isEmpty()) {
            return false;
        }

        // Every FURS field is copied, not only the EOR, so the order matches what was reported.
        order.setZoi(stored.getZoi());
        order.setQrCode(stored.getQrCode());
        order.setCompanyTaxNumber(stored.getCompanyTaxNumber());
        order.setXmlFursRequest(stored.getXmlFursRequest());
        order.setXmlFursResponse(stored.getXmlFursResponse());
        order.setEor(stored.getEor());
        return true;
    }

    /** The message to show: the no-connection text for a connectivity failure, the failure reason otherwise. */
    public static String message(Exception exc) {
        if (isOffline(exc)) {
            return NO_CONNECTION;
        }
        return "Fiskalizacija ni uspela: " + reason(exc);
    }

    /** True when the failure or one of its causes is a network-connectivity exception. */
    public static boolean isOffline(Throwable throwable) {
        // Walks the whole cause chain. For example, a generic Exception wrapping a
        // ConnectException counts as offline.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException
                    || t instanceof ConnectException
                    || t instanceof NoRouteToHostException
                    || t instanceof SocketTimeoutException) {
                return true;
            }
            // Guard against self-referencing causes.
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /** The failure message, or the class name when there is none, cut to 120 characters. */
    private static String reason(Exception exc) {
        String msg = exc.getMessage();
        if (msg == null || msg.trim().isEmpty()) {
            msg = exc.getClass().getSimpleName();
        }
        // For example, a 150-character message becomes its first 120 characters, and a blank
        // message becomes the simple class name such as NullPointerException.
        return msg.length() > 120 ? msg.substring(0, 120) : msg;
    }

    private void say(final String message) {
        // No toast is shown without an activity or after quietly(). The toast is posted to the UI
        // thread because the finishing flows run this step on a worker thread.
        if (activity != null && !quiet) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void fiskaliziraj(OrderViewModel order) throws Exception {
        // Credentials are read from persistent storage on every report. If they are missing the
        // report aborts, and the catch in Execute then decides whether the chain stops.
        FursFiscalData fursData = GPersistentFursData.Get("fiscalization");
        if(fursData == null) {
            throw new Exception("FURS credentials have not been set! Cannot allow the commencement of the program!");
        }

        HashMap<String, Object> myExtras = new HashMap<>();
        myExtras.put("model", order);

        IFiscallizeFlowElement fiscalize = this.reportingElement(order, fursData, myExtras);
        fiscalize = new WithPersisting(activity, fiscalize); // persist the data received from FURS

        fiscalize.Execute(myExtras);
    }

    private IFiscallizeFlowElement reportingElement(OrderViewModel order, FursFiscalData fursData, HashMap<String, Object> myExtras) throws Exception {
        // A storno is reported with a reference to its original invoice. The original is looked up
        // in the local store and passed in the extras as refInvoice; if it cannot be found, the
        // report fails.
        if(!order.getIsStornoInvoice()) {
            return new Regular(activity, fursData);
        } else {
            OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
            OrderViewModel refInvoice = store.getStornoOriginal(order);
            if(refInvoice == null)
                throw new Exception("Storna ni mogoče fiskalizirati: prvotnega računa ni bilo mogoče najti.");
            myExtras.put("refInvoice", refInvoice);
            return new RegularWithReference(activity, fursData);
        }
    }
}
