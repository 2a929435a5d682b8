/*
 * One step in an order-finishing chain, taking a card payment on the terminal before handing on.
 * Execute opens the dialog. OK builds a payment flow from the persisted settings and gives it to a
 * mediator, which starts the payment and polls it. Success adds the narrow slip text to data under
 * "ellyslip" and calls next.Execute with a null order. Failure shows a warning and stops the chain
 * there. activeInstance lets the activity forward resume events through onActivityResume while a
 * payment dialog is open.
 */
package si.valrinia.POS_local.ellypos.android.dialog;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.EllyConfigModel;
import si.valrinia.POS_local.ellypos.EllyConfigModelImpl;
import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;
import si.valrinia.POS_local.ellypos.PaymentPoll;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.ellypos.android.EllyPaymentFlow;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.FinishingOperationBase;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;

public class EllyPos extends FinishingOperationBase implements IFinishingOperation {
    private Activity activity;
    private IFinishingOperation next;
    EllyPosDialogRenderer dialog;
    Elly_Transaction_Dialog_Mediator mediator;
    /**
     * Set after a failed payment; a later OK press then only warns and closes the dialog.
     */
    boolean paymentFinished = false;
    private HashMap<String, String> data;
    double amount;

    /**
     * Set in Execute and cleared on success, failure and cancel.
     */
    public static EllyPos activeInstance;


    public EllyPos(Activity activity, double value, IFinishingOperation next) {
        super(activity, next);
        this.activity = activity;
        this.next = next;
        this.amount = value;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel order) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("the data argument cannot be null");
        }

        if (order != null)
            throw new IllegalArgumentException("Order must be null. It is assumed that it will be created down the IFinishingOperation chain.");

        // Kept because onSuccess adds the slip to this same map and passes it down the chain.
        this.data = data;
        activeInstance = this;

        dialog = new EllyPosDialogRenderer();
        dialog.openEllyPosDialog(this.activity, (v) -> {
            // The dialog passes back the amount it was opened with, which is this.amount.
            onOkClick_StartPayment((double) v);
        }, () -> {
            onCancelClick();
        }, amount);


    }

    /**
     * The mediator is null until OK is pressed, so cancelling before then only closes the dialog.
     */
    private void onCancelClick() {
        activeInstance = null;
        ApplicationStatusDisplayer.progressClose();
        if (mediator != null)
            mediator.cancel();
        dialog.dismiss();
    }


    public void onActivityResume() {
        if (mediator != null) {
            mediator.onForeground();
        }
    }

    private void onOkClick_StartPayment(double amount) {
        if (paymentFinished) {

            Utility.showWarningDialog(activity, "Plačilo ni bilo uspešno. Prosimo ponovite izstavitev računa.");

            dialog.dismiss();

            return;
        }

        // Hiding and disabling OK stops a second payment from starting; the mediator shows OK
        // again after a timeout.
        dialog.progressBar.setVisibility(View.VISIBLE);
        dialog.statusTextView.setText("Nadaljuj na POS terminalu!");
        dialog.statusTextView.setVisibility(View.VISIBLE);
        dialog.getPositiveButton().setEnabled(false);
        dialog.getPositiveButton().setVisibility(View.GONE);

        String valueStr = String.format("%.2f", amount);

        EllyPaymentFlow ellyService = BuildEllyTransactionFlow(valueStr);

        // TIMEOUT is parsed as an integer here and again in BuildEllyTransactionFlow, so a
        // non-numeric value throws NumberFormatException from the click handler.
        long timeoutMillis = PaymentPoll.timeoutMillis(Integer.parseInt(GPersistentString.Get(EllyPaySettings.TIMEOUT).trim()));
        mediator = new Elly_Transaction_Dialog_Mediator(activity, dialog, ellyService, timeoutMillis, (paymentOutput) -> {
            onSuccess(paymentOutput);
        }, (paymentOutput) -> {
            onNotSuccess(paymentOutput);
        });

        // Returns at once; the payment and the polling run on background threads, and the outcome
        // arrives through the two callbacks.
        mediator.start(amount);
    }

    private void onSuccess(EllyPaymentStatusModel paymentOutput) {
        activeInstance = null;
        // Clearing the persisted id keeps the next transaction from looking up or cancelling this
        // completed payment.
        GPersistentString.Set("CURR_ELLY_PAYMENT_ID", "");
        String narrowSlip = paymentOutput.getSlipCopyTextNarrow();
        data.put("ellyslip", narrowSlip);
        dialog.dismiss();
        try {
            // A failure here comes after the card was charged, so it is only reported; the payment
            // is not reversed.
            next.Execute(data, null);
        } catch (Exception ex) {
            Utility.showWarningDialog(activity, "Plačilo je bilo uspešno, vendar zaključevanje računa ni uspelo: " + ex.getMessage());
        }
    }

    private void onNotSuccess(EllyPaymentStatusModel paymentOutput) {
        activeInstance = null;
        paymentFinished = true;
        ApplicationStatusDisplayer.progressClose();
        dialog.dismiss();
        Utility.showWarningDialog(activity, "Plačilo ni bilo uspešno. Prosimo ponovite izstavitev računa.");
    }

    /**
     * Reads the settings on every press, so changes take effect on the next payment. A null error
     * content is ignored, which leaves errorTextView unchanged.
     */
    private EllyPaymentFlow BuildEllyTransactionFlow(String valueStr) {
        EllyConfigModel config = new EllyConfigModelImpl();

        config.setBaseUrl(GPersistentString.Get("ELLYPOS_URL"));
        config.setTerminalIdentifier(GPersistentString.Get("TERMINAL_ID"));
        config.setEcrIdentifier(GPersistentString.Get("ECR_ID"));
        config.setEcrSecret(GPersistentString.Get("ECR_SECRET"));
        config.setTimeoutSeconds(Integer.parseInt(GPersistentString.Get("TIMEOUT").trim()));

        EllyPaymentFlow ellyTransactionFlow = new EllyPaymentFlow(config, (errorContent) -> {
            if (errorContent != null) {
                dialog.errorTextView.setText(errorContent);
            }
        });

        return ellyTransactionFlow;
    }

}
