package si.valrinia.POS_local.entry;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;

public class ReimportOrdersPrompt {

    private final EntryActivity activity;

    public ReimportOrdersPrompt(EntryActivity activity) {
        this.activity = activity;
    }

    /**
     * Asks the user whether to delete the locally stored orders before importing them again.
     * Both "delete all" and "keep" clear the old data (with true or false) and then import;
     * cancelling closes the progress display.
     *
     * @param clearOldData A method that will clear the old orders data. Parameter is true when
     *                     the user chose to delete everything.
     *                     Called BEFORE @param importIssuedOrdersToLocal
     * @param importIssuedOrdersToLocal Callback to import orders. Called AFTER @param clearOldData
     */
    public void ask(Consumer<Boolean> clearOldData, Callable<Integer> importIssuedOrdersToLocal) {
        // Cancelling with back closes the progress display just as Prekliči does.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Ali pobrišem lokalno shranjena naročila?")
                .setPositiveButton("Pobriši vse", (dialog1, which) -> clearThenImport(clearOldData, true, importIssuedOrdersToLocal))
                .setNegativeButton("Ohrani", (dialog1, which) -> clearThenImport(clearOldData, false, importIssuedOrdersToLocal))
                .setNeutralButton("Prekliči", (dialog1, which) -> ApplicationStatusDisplayer.progressClose())
                .setOnCancelListener(dialog1 -> ApplicationStatusDisplayer.progressClose())
                .create();

        // The buttons exist only once the dialog is shown, so they are coloured in the show
        // listener.
        dialog.setOnShowListener(dlg -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(GGlobals.RED);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(GGlobals.BLUE);
        });

        dialog.show();
    }

    /**
     * @param clearOldData Method to run to clear old data.
     * @param shouldOverwrite Passed to clearOldData; true when the user chose to delete everything.
     */
    private void clearThenImport(Consumer<Boolean> clearOldData, boolean shouldOverwrite, Callable<Integer> importIssuedOrdersToLocal) {
        // Any progress display already open is closed before the one for the deletion opens.
        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
        ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", "Brišem stare podatke.");
        // Clearing and importing run off the UI thread; the import starts only after clearOldData
        // returned without throwing.
        new Thread(() -> {
            try {
                clearOldData.accept(shouldOverwrite);

                ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
            } catch (Exception ex) {
                // When clearing fails the import is skipped and the error is shown with its
                // message.
                ApplicationStatusDisplayer.progressClose();
                ApplicationStatusDisplayer.displayError(activity, "Problem pri uvažanju. " +
                        "Ali ste povezani na internet?" + ex.getMessage());
                return;
            }

            try {
                // The imported count is ignored and import failures are swallowed; no progress
                // display is opened for the import here.
                importIssuedOrdersToLocal.call();
            } catch (Exception ignore) {}
        }).start();
    }
}
