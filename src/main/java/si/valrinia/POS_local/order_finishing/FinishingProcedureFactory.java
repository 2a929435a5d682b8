/*
 * Builds the chains of finishing operations that run when an order is saved, sent, bulk-exported
 * or issued as a fiscal invoice. Each chain is assembled inside out: every wrapper is constructed
 * with the previously built operation as its next step. The step built last therefore runs first,
 * and the returned guard is the entry point. NewThread wrappers carry an error handler that posts
 * a dialog or callback to the UI thread. The fiscal and kiosk flows check the licence and the FURS
 * registration before building anything.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.List;
import java.util.function.Consumer;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationRetry;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.DeactivatedTill;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.printing.NarociloPrintSettings;
import si.valrinia.POS_local.order_finishing.printing.PrintNarociloOperation;
import si.valrinia.POS_local.order_finishing.printing.PrintOrderOperation;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

public class FinishingProcedureFactory {


    /**
     * Runtime order is: empty-cursor guard, comment input (save only), save from cursor, optional
     * order print, then export on a new thread (export only). With export false and printing off,
     * the save step has no next step.
     */
    public IFinishingOperation regularSaveClickFinishingFlow(Activity aOrdersTab, ITableCursor cursor, Runnable showOrdersTab, boolean export) {
        IFinishingOperation result = null;

        if(export) {
            // Export failures only show a warning. Exceptions thrown by the export step itself,
            // such as a failed local-store write, are left to the NewThread handler below.
            ExportOrderOperation exportOperation = new ExportOrderOperation(aOrdersTab, false, e -> { Utility.showWarningDialog(aOrdersTab, "Export failed!"); }, null);

            result = new NewThread(aOrdersTab, exportOperation,
                    (m, e) -> aOrdersTab.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showErrorDialog(aOrdersTab, "Prišlo je do napake pri shranjevanju", e);
                        }
                    })
            );
        }
        final String onSuccessMsg = (export ? "Seznam je bil izvožen" : "Seznam je bil shranjen");

        // Printing is inserted only when the print-on-save setting is on and a printer reports
        // ready. It wraps the export, so the print runs before it.
        if (NarociloPrintSettings.printOnSave() && PrinterAvailability.isReady()) {
            result = new PrintNarociloOperation(aOrdersTab, result);
        }

        SaveOrderFromCursorOperation saveOperation = new SaveOrderFromCursorOperation(aOrdersTab, result);
        result = saveOperation;
        saveOperation.setIzstavljalec(GGlobals.vpisaniOperater);
        saveOperation.setOnSuccessMsg(onSuccessMsg);
        saveOperation.setOnSaveSuccessfulCallback(showOrdersTab);
        saveOperation.setCursor(cursor);

        // InputKomentar is placed before the save so the comment is asked for first; an exported
        // list skips it.
        if(!export) {
            result = new InputKomentar(aOrdersTab, result);
        }

        EmptyCursorGuard emptyGuard = new EmptyCursorGuard(aOrdersTab, result);
        emptyGuard.setCursor(cursor);
        return emptyGuard;
    }

    /**
     * Runtime order is: empty-cursor guard, a new thread running the send step, then the print
     * step when showPrintDialogOnSendToRetail is true. Send errors appear in a dialog on the UI
     * thread.
     */
    public IFinishingOperation narociloSendFlow(Activity aOrdersTab, ITableCursor cursor, Runnable showOrdersTab, boolean showPrintDialogOnSendToRetail) {
        IFinishingOperation result = null;

        IFinishingOperation printing = showPrintDialogOnSendToRetail ? new PrintNarociloOperation(aOrdersTab, null) : null;
        SendNarociloOperation sendOp = new SendNarociloOperation(aOrdersTab, printing);
        result = sendOp;
        sendOp.setCursor(cursor);
        sendOp.setIzstavljalec(GGlobals.vpisaniOperater);
        sendOp.setOnSent(showOrdersTab);

        result = new NewThread(aOrdersTab, result, (m, e) -> aOrdersTab.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utility.showErrorDialog(aOrdersTab, "Naročila ni bilo mogoče poslati v Valrinia", e);
            }
        }));

        EmptyCursorGuard emptyGuard = new EmptyCursorGuard(aOrdersTab, result);
        emptyGuard.setCursor(cursor);

        return emptyGuard;
    }

    /**
     * The selected orders are exported by Multiexport behind a guard on the data accessor, and
     * onSuccess becomes Multiexport's callback.
     */
    public IFinishingOperation narociloExportingActivity(Activity ordersTab, List<OrderViewModel> selectedOrders, Runnable onSuccess) {
        IFinishingOperation finishingOperationBase = new Multiexport(ordersTab, null);
        Multiexport mxport = (Multiexport) finishingOperationBase;
        mxport.setOnSuccess(onSuccess);
        mxport.setOrders(selectedOrders);

        return new DataAccessorInstantiatedGuard(ordersTab, mxport);
    }

    /**
     * Runtime order is: empty-cursor guard, payment-method prompt, progress dialog, EllyPos
     * terminal payment when the chosen method starts the terminal, then the local save and removal
     * of separation specs. A new thread then takes either the fiscalization path or the signature
     * path, and both end in closing the dialog, optional export and printing. An inactive licence
     * yields an operation that only explains the deactivated till.
     */
    public IFinishingOperation fiscalOrderFinishFlow(Activity ordersTab, ITableCursor cursor, Consumer<OrderViewModel> onSavedOrder, FursFiscalData fursData) throws Exception {
        if (!Licence.isActive()) {
            return (d,m) -> DeactivatedTill.explain(ordersTab);
        }
        if(fursData == null)
            throw new Exception("Pred kreiranjem dokumentov morate nujno registrirati napravo za fiskalizacijo.");

        IFinishingOperation result;
        // The tail shared by every branch is: close the progress dialog, then print the fiscal
        // invoice if a printer is ready.
        result = new CloseProgressDialog(ordersTab, PrinterAvailability.isReady() ? new PrintOrderOperation(ordersTab, true, fursData, null) : null);
        // Devices that keep their data only locally skip the export. Otherwise the export is
        // started on its own thread while the tail continues on this one.
        if (!Provisioning.keepsDataOnDevice()) {
            result = alongside(ordersTab,
                    new ExportOrderOperation(ordersTab, true, e -> { }, null), // export to Valrinia; failures are shown but do not stop the flow
                    result);
        }
        // An invoice goes to fiscalization; a 'Dobavnica' may ask for a signature first
        result = new Branch(m -> m.getPaymentMethod().equals("Dobavnica"), // condition
                new FiscallizeOperation(ordersTab, false, thenRetryPending(ordersTab, result)),
                new Branch(m -> GPersistentString.Get("NACINPLACILAVKLOPIPODPIS").equals("true"),
                        result,
                        new Signature(ordersTab, result)
                )
        );
        // Everything after the local save runs off the UI thread. On an error the chain never
        // reaches CloseProgressDialog, so this handler closes the dialog itself before showing the
        // error.
        result = new NewThread(ordersTab, result, (m, e) -> ordersTab.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationStatusDisplayer.progressClose();
                Utility.showErrorDialog(ordersTab, "Prišlo je do napake pri izstavitvi računa", e);
            }
        }));
        result = new RemoveSeparationSpecs(ordersTab, result);

        // Save a local copy of the order
        SaveOrderFromCursorOperation saveOrder = new SaveOrderFromCursorOperation(ordersTab, result);
        result = saveOrder;
        saveOrder.setIzstavljalec(GGlobals.vpisaniOperater);
        saveOrder.setOnSuccessMsg("Seznam je bil shranjen");
        saveOrder.setOnSavedOrder(onSavedOrder);
        saveOrder.setCursor(cursor);
        saveOrder.SetFursFiscalData(fursData);

        // Is it Ellypay?
        result = new Branch(
                // condition:
                map -> EllyPaySettings.startsTerminal(map.get("paymentMethod")),
                // when false:
                saveOrder,
                // when true:
                new EllyPos(ordersTab, cursor.getSumOfArticlesOnOrderList().doubleValue(), saveOrder),
                true
        );

        // The dialog opens after the payment method is chosen and before any terminal payment. It
        // stays up through the save and is closed at the end of the threaded part or by its error
        // handler.
        result = new OpenProgressDialog(ordersTab, result);

        // Ask for the payment method first
        result = new PromptForPaymentMethod(ordersTab, result);

        EmptyCursorGuard emptyGuard = new EmptyCursorGuard(ordersTab, result);
        emptyGuard.setCursor(cursor);




        return emptyGuard;
    }

    /**
     * The kiosk flow: the caller supplies the operations that run before the fiscalisation
     * ({@code promptCard}, {@code promptSignature}) and the one that runs after it ({@code onSuccess}).
     */
    public IFinishingOperation kioskCardFlow(Activity ordersTab, ITableCursor cursor,
            FursFiscalData fursData, boolean cashPlacilo,
            IFinishingOperation promptCard, IFinishingOperation promptSignature,
            IFinishingOperation onSuccess, Runnable onSavedOrder,
            Consumer<Exception> onException) throws Exception {
        // Runtime order is: empty-cursor guard, EllyPos unless paid in cash, promptCard, then on a
        // new thread promptSignature, the local save, fiscalization, retry of pending reports, the
        // optional threaded export and onSuccess. Errors from the threaded part go to onException
        // on the UI thread.
        if (!Licence.isActive()) {
            return (d, m) -> DeactivatedTill.explain(ordersTab);
        }
        if (fursData == null)
            throw new Exception("Pred kreiranjem dokumentov morate nujno registrirati napravo za fiskalizacijo.");

        // onSuccess may be null, because alongside and thenRetryPending both skip a null next
        // step.
        IFinishingOperation result = onSuccess;
        if (!Provisioning.keepsDataOnDevice()) {
            result = alongside(ordersTab,
                    new ExportOrderOperation(ordersTab, true, e -> { }, null),
                    onSuccess);
        }

        // throwExceptionOnFail is false, so an invoice that got a ZOI but no EOR still reaches the
        // retry and success steps.
        result = new FiscallizeOperation(ordersTab, false, thenRetryPending(ordersTab, result));

        SaveOrderFromCursorOperation saveOrder = new SaveOrderFromCursorOperation(ordersTab, result);
        result = saveOrder;
        saveOrder.setIzstavljalec(GGlobals.vpisaniOperater);
        saveOrder.setOnSuccessMsg("Račun je izdan");
        saveOrder.setOnSaveSuccessfulCallback(onSavedOrder);
        saveOrder.setCursor(cursor);
        saveOrder.SetFursFiscalData(fursData);

        // promptSignature runs on the same thread as the save and fiscalization, just before them.
        // If it throws, the save is skipped and onException receives the error.
        final IFinishingOperation fiscalPart = result;
        // prompt card -> (on a new thread) prompt signature -> save and fiscalize
        IFinishingOperation startTofiscal = (extras, order) -> {
            promptSignature.Execute(extras, order);
            fiscalPart.Execute(extras, order);
        };
        result = new NewThread(ordersTab, startTofiscal,
                (m, e) -> ordersTab.runOnUiThread(() -> onException.accept(e)));

        final IFinishingOperation paymentThenReporting = result;
        IFinishingOperation promptThenReportingOverThread = (extras, order) -> {
            promptCard.Execute(extras, order);
            paymentThenReporting.Execute(extras, order);
        };
        // A cash payment skips the EllyPos terminal but still runs promptCard. Otherwise EllyPos,
        // charging the sum of the articles on the cursor, runs first and wraps the card prompt.
        result = cashPlacilo
                ? promptThenReportingOverThread
                : new EllyPos(ordersTab, cursor.getSumOfArticlesOnOrderList().doubleValue(), promptThenReportingOverThread);

        EmptyCursorGuard emptyGuard = new EmptyCursorGuard(ordersTab, result);
        emptyGuard.setCursor(cursor);
        return emptyGuard;
    }

    /** Runs {@code primary} on a new thread, then {@code secondary} (if any) on the calling thread. */
    private static IFinishingOperation alongside(Activity ordersTab, IFinishingOperation primary, IFinishingOperation secondary) {
        // Export failures get their own dialog from the thread's handler and do not stop the
        // secondary step.
        IFinishingOperation threadedPrimary = new NewThread(ordersTab, primary,
                    (m, e) -> ordersTab.runOnUiThread(() -> Utility.showErrorDialog(ordersTab, "Izvoz računa ni uspel.", e)));
        return (extras, order) -> {
            threadedPrimary.Execute(extras, order);
            if(secondary != null)
                secondary.Execute(extras, order);
        };
    }

    /** Retries pending fiscalizations when the order got an EOR, then continues with {@code next} (may be {@code null}). */
    private static IFinishingOperation thenRetryPending(Activity ordersTab, IFinishingOperation next) {
        return (extras, order) -> {
            // Pending reports are retried only after this order got an EOR, so no retry starts
            // when this report just failed. The next step runs in both cases.
            if (order.getEor() != null && !order.getEor().isEmpty()) {
                FiscalizationRetry.retryPending(ordersTab);
            }
            if (next != null) {
                next.Execute(extras, order);
            }
        };
    }

}
