/*
 * Routes a list of tagged print lines either straight to a background print or into the
 * ADocumentRenderer activity, depending on the flag given at construction. Go picks the path. The
 * immediate path hands BackgroundPrint a success callback and the failure handler reportFailure,
 * which may fall back to the renderer activity or show a dialog before calling the optional fail
 * callback. The renderer path parks the success callback in a static field of ADocumentRenderer,
 * so only one renderer success hook is held at a time.
 */
package si.valrinia.POS_local.order_finishing.printing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.printing.BackgroundPrint;

public class PrintImmediatelyOrDelay_Switch {
    boolean printImmediately;
    Activity activity;
    /**
     * Run after a successful print on either path; it is invoked without a null check.
     */
    Runnable onPrintSuccessFunction;
    /**
     * Stays null with the three-argument constructor; runFailFunction checks for that.
     */
    Runnable onPrintFailFunction;


    public PrintImmediatelyOrDelay_Switch(
            boolean printImmediately,
            Activity activity,
            Runnable onPrintSuccessFunction) {
        this.printImmediately = printImmediately;
        this.activity = activity;
        this.onPrintSuccessFunction = onPrintSuccessFunction;
    }

    public PrintImmediatelyOrDelay_Switch(
            boolean printImmediately,
            Activity activity,
            Runnable onPrintSuccessFunction,
            Runnable onPrintFailFunction) {
        this.printImmediately = printImmediately;
        this.activity = activity;
        this.onPrintSuccessFunction = onPrintSuccessFunction;
        this.onPrintFailFunction = onPrintFailFunction;
    }

    public void Go(ArrayList<String> contentToPrint){
        if(printImmediately)
            doPrintImmediately(contentToPrint);
        else
            goToDocRendererActivity(contentToPrint);
    }

    private void doPrintImmediately(ArrayList<String> contentToPrint) {
        BackgroundPrint.go(activity, contentToPrint, () -> onPrintSuccessFunction.run(), e -> reportFailure(contentToPrint, e));
    }

    private void reportFailure(ArrayList<String> contentToPrint, Exception e) {
        // An IllegalStateException's message is shown to the user as it is, except the exact
        // missing-header text, which reroutes to the renderer activity instead of failing.
        if (e instanceof IllegalStateException) {
            // A missing invoice header is handled by opening the document renderer.
            if ("Manjka glava računa. Vpišite podatke glave računa!".equals(e.getMessage())) {
                // When no dialog can be shown, the failure is passed on to the fail function.
                if (BackgroundPrint.canShowDialog(activity)) goToDocRendererActivity(contentToPrint);
                else runFailFunction();
                return;
            } else {
                if (BackgroundPrint.canShowDialog(activity))
                    Utility.showWarningDialog(activity, e.getMessage(), () -> runFailFunction());
                else runFailFunction();
                return;
            }
        } else {
            // For other exceptions, the message decides between a warning dialog that shows it and
            // a generic error dialog.
            String msg = e.getMessage();
            if (msg != null && !msg.isEmpty()) {
                if (BackgroundPrint.canShowDialog(activity))
                    Utility.showWarningDialog(activity, msg, () -> runFailFunction());
                // Without a dialog the failure is only passed on to the fail function.
                else runFailFunction();
                return;
            } else if (BackgroundPrint.canShowDialog(activity)) {
                // If message is null or empty show generic error.
                Utility.showErrorDialog(activity, "Pri tiskanju je prišlo do napake.", e);
                // Here the fail function is called directly after showErrorDialog, while in the
                // warning-dialog branches it is passed in as the dialog's callback.
                runFailFunction();
                return;
            } else {
                // With no message and no dialog, the failure is only passed on to the fail function.
                runFailFunction();
                return;
            }
        }
    }

    /**
     * Shared by every failure branch, so a missing fail function is simply skipped.
     */
    private void runFailFunction() {
        if (onPrintFailFunction != null) onPrintFailFunction.run();
    }

    private void goToDocRendererActivity(ArrayList<String> contentToPrint) {
        try {
            Intent i = new Intent(activity, ADocumentRenderer.class);
            i.putStringArrayListExtra("contentToPrint", contentToPrint);
            // The renderer activity's success hook is this static field. The wrapper clears it in
            // finally, whether the callback succeeds or throws, so the field does not keep this
            // object and its activity reachable after one run.
            ADocumentRenderer.onPrintSuccessFunction = new Runnable(){

                @Override
                public void run() {
                    try {
                        onPrintSuccessFunction.run();
                    }
                    catch(Exception e) {
                        // An exception from the success callback is shown in a warning dialog
                        // rather than thrown into the renderer.
                        Utility.showWarningDialog(activity, e.getMessage());
                        return;
                    } finally {
                        // important! Detach delegate function preventing memory leak.
                        ADocumentRenderer.onPrintSuccessFunction = null;
                    }
                }
            };
            // PrintOrderOperation.RESULT_CODE_ON_FINISH is the request code, so the renderer's
            // result comes back to the calling activity's onActivityResult with that code.
            activity.startActivityForResult(i, PrintOrderOperation.RESULT_CODE_ON_FINISH);
        } catch (Exception e1) {
            // If building or starting the intent fails, only an error dialog is shown, and neither
            // callback runs.
            Utility.showErrorDialog(activity, "Pri tiskanju računa je prišlo do napake: ", e1);
            return;
        }
    }
}
