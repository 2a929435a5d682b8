/*
 * Shows a preview of a document whose lines arrive in the EXTRA_LINES_TO_PRINT intent extra, and
 * prints it on request. onCreate builds the view, stores the lines and calls refresh, which passes
 * them through DocumentComposerWrapper and hands the result to the view for display. The print
 * button sends the stored lines, not the composed preview, to BackgroundPrint, which on success
 * runs the static onPrintSuccessFunction set by the caller. Editing the header or footer saves the
 * new values, mirrors them to SQLite and refreshes the preview.
 */
package si.valrinia.POS_local.printing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.data.sqlite.DocumentTexts;
import si.valrinia.POS_local.error_handling.Utility;

public class ADocumentRenderer extends AppCompatActivity {

    public final static String EXTRA_LINES_TO_PRINT = "contentToPrint";
    public final static int RESULT_CODE = 18372;
    public final static String HEADER_FIELD_DODATNO = "Dodatno (PE)";

    /**
     * Keys of the PersistentMap entries that hold the header and footer field values; the same
     * keys are passed on to DocumentTexts.mirror.
     */
    public final static String PERSIST_INVOICE_HEADER = "persistInvoiceHeaderContent";
    public final static String PERSIST_INVOICE_FOOTER = "persistInvoiceFooterContent";

    //Akcije ki se izvedejo po uspešnem tisku
    public static Runnable onPrintSuccessFunction;
    //Document contents
    ArrayList<String> lines;
    //Views
    ADocumentRenderer_View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = new ADocumentRenderer_View(this);
        view.create();

        //Check that the caller passed the lines to print
        boolean hasIntentExtras = getIntent().hasExtra(EXTRA_LINES_TO_PRINT);
        // Without the extra, lines stays null and refresh is never called, so the preview stays
        // empty; the exception only carries a message into the error dialog.
        if (hasIntentExtras) {
            lines = getIntent().getStringArrayListExtra(EXTRA_LINES_TO_PRINT);
            refresh();
        } else {
            try {
                throw new Exception("ADocumentRenderer expects a source to send it the text it needs to print, however it has received absolutely no input.");
            } catch (Exception ex) {
                Utility.showErrorDialog(this,"Prišlo je kritične napake. Prosimo pokličite podporo.", ex);
            }
        }


    }

    /**
     * An IllegalStateException is shown as a plain warning with its message, and anything else as
     * an error with its details; in both cases the view keeps its previous text.
     */
    private void refresh(){
        try {
            DocumentComposerWrapper documentComposerWrapper = new DocumentComposerWrapper();
            ArrayList<String> textToView = documentComposerWrapper.compose(lines);
            view.setLinesToView(textToView);
        } catch (IllegalStateException isx) {
            Utility.showWarningDialog(this, isx.getMessage());
        } catch (Exception ex) {
            Utility.showErrorDialog(this, "Tekst ni bil kreiran. Prišlo je do napake.", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left without printing: the callback must not finish that order from a later renderer.
        if (isFinishing()) onPrintSuccessFunction = null;
    }

    /**
     * Loads the current values under persistName and opens a dialog for the given labels; on
     * confirmation it stores and mirrors the new values, then recomposes so the preview shows them
     * at once.
     */
    void onModifyFields(String persistName, List<String> fields){
        Map<String, String> currentFields = PersistentMap.Get(persistName);
        new CustAlertDialog(this,fields,currentFields,(newValues)->{
            PersistentMap.Set(persistName, newValues);
            // Mirror the new values to the SQLite store as well.
            DocumentTexts.mirror(getApplicationContext(), persistName, newValues);
            refresh();
        }).showDialog();
    }


    /******************************************
     *************LISTENERS********************
     *****************************************/
    public void onPrintBtnClick() {
        // The success lambda reads onPrintSuccessFunction when the print finishes, not when the
        // button is pressed, so if it was cleared in the meantime, nothing runs.
        BackgroundPrint.go(
                this,
                lines,
                () -> { if (onPrintSuccessFunction != null) onPrintSuccessFunction.run(); },
                e  -> reportFailure(e)
        );
    }

    /**
     * Shows the exception's message as a warning; falls back to a generic
     * error dialog when there is no message to show.
     */
    private void reportFailure(Exception e) {
        // Shows nothing when BackgroundPrint reports that this activity can no longer host a
        // dialog.
        if (!BackgroundPrint.canShowDialog(this)) return;

        String msg = e.getMessage();
        // An IllegalStateException goes to the warning dialog even when its message is null.
        if (e instanceof IllegalStateException || (msg != null && !msg.isEmpty()))
            Utility.showWarningDialog(this, msg);
        else
            Utility.showErrorDialog(this, "Pri tiskanju je prišlo do napake.", e);
    }

}
