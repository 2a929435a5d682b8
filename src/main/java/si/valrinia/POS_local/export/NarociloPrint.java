/*
 * Prints a list of orders one at a time, after checking once that a printer is configured. Each
 * order is formatted to 32 columns and handed to the print switch with a callback that starts the
 * next index. Job i+1 therefore begins only when job i calls back. A formatting error shows a
 * dialog and stops the chain, so the remaining orders are not printed.
 */
package si.valrinia.POS_local.export;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.order_formatting_serialization.NarociloFormatter;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

/** Prints Naročila documents one after another. */
final class NarociloPrint {
    private NarociloPrint() {}

    static void print(Activity activity, List<OrderViewModel> models) {
        // An empty list returns before the printer check, so no error is shown.
        if (models.isEmpty()) return;
        if (!PrinterAvailability.isReady()) {
            ApplicationStatusDisplayer.displayError(activity,
                    "Tiskalnik ni nastavljen. Izberite ga v Nastavitve > Tiskalniki.");
            return;
        }
        printFrom(activity, models, 0);
    }

    private static void printFrom(Activity activity, List<OrderViewModel> models, int i) {
        // Ends the chain once the index passes the last order.
        if (i >= models.size()) return;
        ArrayList lines;
        try {
            lines = new NarociloFormatter(32).Format(models.get(i));
        } catch (Exception e) {
            Utility.showErrorDialog(activity, "Napaka pri tiskanju naročila.", e);
            return;
        }
        new PrintImmediatelyOrDelay_Switch(true, activity,
                () -> printFrom(activity, models, i + 1)).Go(lines);
    }
}
