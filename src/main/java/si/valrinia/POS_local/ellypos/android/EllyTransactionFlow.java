/*
 * Runs one terminal transaction against EllyService. newTransactionFlow creates and initialises
 * the service and authenticates. It then clears any leftover payment whose id was persisted under
 * CURR_ELLY_PAYMENT_ID. After that it starts a payment, or a void when stornoID is set, and
 * persists the new payment's id so a later run can cancel it if it stays open. cmExternalPaymentID
 * holds the id that getPaymentInfo and abandon work on. getPaymentInfo needs newTransactionFlow to
 * have created the service first.
 */
package si.valrinia.POS_local.ellypos.android;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.EllyConfigModel;
import si.valrinia.POS_local.ellypos.EllyPaymentInfoModel;
import si.valrinia.POS_local.ellypos.EllyPaymentInfoModelImpl;
import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;
import si.valrinia.POS_local.ellypos.EllyPaymentVoidModel;
import si.valrinia.POS_local.ellypos.EllyPaymentVoidModelImpl;
import si.valrinia.POS_local.ellypos.EllyService;
import si.valrinia.POS_local.ellypos.StalePayment;

public class EllyTransactionFlow {


    private EllyService elly;
    private EllyPaymentInfoModel ellyPay;
    private EllyPaymentVoidModel ellyVoid;
    private EllyPaymentStatusModel ellyStatus;
    private EllyConfigModel ellyConfig;

    /**
     * Empty selects a normal payment; a non-empty value selects a void of that payment id.
     */
    private String stornoID = "";
    private boolean externalPaymentStarted = false;
    private String externalPaymentReference = "";
    private String cmExternalPaymentID;
    private String glValuta = "EUR";

    Consumer<String> onError;

    public EllyTransactionFlow(EllyConfigModel config, Consumer<String> onError) {
        this.ellyConfig = config;
        this.onError = onError;

    }


    /**
     * Checks the model that belongs to the current mode: the payment model when stornoID is empty,
     * otherwise the void model.
     */
    public boolean isEverythingNull() {

        if(elly == null)
            return true;

        if(stornoID.isEmpty()) {
            if(ellyPay == null)
                return true;
        } else {
            if(ellyVoid == null)
                return true;
        }
        return false;
    }

    public EllyPaymentStatusModel getPaymentInfo() throws IOException, ExecutionException, InterruptedException {

        return elly.getPaymentInfo(cmExternalPaymentID);
    }

    public void newTransactionFlow(double value) throws Exception, ExecutionException, InterruptedException, IOException {

        // The order matters: the service gets its config before authenticating, and it
        // authenticates before any lookup or cancel of an old payment.
        createEllyService();

        elly.authenticate();

        cancelOldPaymentIfNotSuccess();

        if(stornoID.isEmpty())
            startPayment(value);
        else
            voidPayment();

        // Only startPayment assigns ellyStatus, so a void never overwrites the persisted payment
        // id.
        if(ellyStatus != null) {

            GPersistentString.Set("CURR_ELLY_PAYMENT_ID", ellyStatus.getPaymentIdentifier());

            externalPaymentStarted = true;

        }



    }


    /**
     * Either returns true or throws. A failed lookup or a missing record just clears the persisted
     * id. Only a payment that is open and has no pending cancel request gets cancelled. If that
     * cancel fails, the exception stops the new transaction, and the id stays persisted so the
     * next attempt tries again.
     */
    private boolean cancelOldPaymentIfNotSuccess() throws Exception {
        String oldPaymentId = GPersistentString.Get("CURR_ELLY_PAYMENT_ID");
        if (oldPaymentId == null || oldPaymentId.isEmpty())
            return true;

        EllyPaymentStatusModel oldPayment;
        try {
            oldPayment = elly.getPaymentInfo(oldPaymentId);
        } catch (Exception e) {
            GPersistentString.Set("CURR_ELLY_PAYMENT_ID", "");
            return true;
        }

        if (oldPayment == null) {
            GPersistentString.Set("CURR_ELLY_PAYMENT_ID", "");
            return true;
        }

        if (StalePayment.isOpen(oldPayment.getStatus()) && !StalePayment.isCancelRequested(oldPayment.getStatus())) {
            if (!elly.cancelPayment(oldPaymentId))
                throw new Exception("Error: there was a previous unfinished payment in elly. Could not cancel existing payment, therefore I am unable to start new one.");
        }

        GPersistentString.Set("CURR_ELLY_PAYMENT_ID", "");
        return true;
    }

    public void abandon() {
        // Does nothing until a payment id exists, and swallows cancel errors, so abandon never
        // throws.
        if (elly != null && cmExternalPaymentID != null && !cmExternalPaymentID.isEmpty()) {
            try {
                elly.cancelPayment(cmExternalPaymentID);
            } catch (Exception e) {
            }
        }
    }

    private void createEllyService() {
        // create the service
        elly = new EllyService();

        elly.initialize(ellyConfig);
    }

    private void voidPayment() throws IOException, ExecutionException, InterruptedException {
        ellyVoid = new EllyPaymentVoidModelImpl();

        ellyVoid.setPaymentIdentifier(stornoID);
        // The void's own identifier is stornoID, and cmExternalPaymentID tracks that id for later
        // status polling.
        ellyVoid.setPaymentIdentifierOriginal(elly.generateIdentifier());

        // Voids use a fixed 15-second timeout instead of the configured TIMEOUT.
        ellyVoid.setTimeoutSeconds(15);

        elly.voidPayment(ellyVoid);

        cmExternalPaymentID = ellyVoid.getPaymentIdentifier();

        elly.getPaymentInfo(cmExternalPaymentID);
    }

    private void startPayment(double value) throws IOException, ExecutionException, InterruptedException {
        ellyPay = new EllyPaymentInfoModelImpl();

        ellyPay.setPaymentIdentifier(elly.generateIdentifier());
        ellyPay.setReferenceNumber(externalPaymentReference);
        ellyPay.setTerminalIdentifier(ellyConfig.getTerminalIdentifier());
        ellyPay.setCurrencyCode(glValuta);
        ellyPay.setAmount(formatAmount(value));
        ellyPay.setTimeoutSeconds(ellyConfig.getTimeoutSeconds());

        // Recorded before the start call, so abandon can still cancel this id if starting fails
        // below.
        cmExternalPaymentID = ellyPay.getPaymentIdentifier();

        ellyStatus = elly.startPayment(ellyPay);

        // On a null status, the server's error body goes to onError and then becomes the
        // IOException message. With no last error, onError receives null and the message is
        // "Payment could not be started."
        if (ellyStatus == null) {
            String lastError = elly.getLastError() == null ? null : elly.getLastError().getErrorHttpContent();
            onError.accept(lastError);
            throw new IOException(lastError == null ? "Payment could not be started." : lastError);
        }
    }

    /**
     * %.2f follows the default locale, so a comma locale turns 1234.5 into "1234,50"; the replace
     * below yields "1234.50". No grouping flag is used, so the only comma is the decimal one.
     */
    private String formatAmount(double moneyToFormat) {

        // round amount to two decimals
        String amountStr = String.format("%.2f",
                moneyToFormat);

        // ensure that the amount has a dot '.' as decimal separator
        amountStr = amountStr.replace(",", ".");

        return amountStr;
    }

}
