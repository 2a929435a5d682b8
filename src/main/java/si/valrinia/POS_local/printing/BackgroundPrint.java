package si.valrinia.POS_local.printing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.function.Consumer;

import si.valrinia.POS_local.printing.printer.PaxPrinter;
import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinter;

/**
 * Prints a document on the configured printer in the background.
 */
public final class BackgroundPrint {

    private BackgroundPrint() {}

    /**
     * Prints the lines with the company header and footer. A missing header reaches onError as
     * an IllegalStateException.
     */
    public static void go(Activity a, ArrayList<String> lines, Runnable onSuccess, Consumer<Exception> onError) {
        ArrayList<String> composed;
        try {
            composed = new DocumentComposerWrapper().compose(lines);
        } catch (IllegalStateException e) {
            onError.accept(e);
            return;
        }
        goUncomposed(a, composed, onSuccess, onError);
    }

    /** Prints the lines as they are. */
    public static void goUncomposed(Activity a, ArrayList<String> lines, Runnable onSuccess, Consumer<Exception> onError) {
        PrinterTask.go(a, "Tiskam...", () -> {
            if (PrinterType.isSunmi()) {
                SunmiPrinter.getInstance().printLines(lines);
            } else if (PrinterType.isPax()) {
                PaxPrinter.getInstance().printLines(a, lines);
            } else {
                ThermalPrinter2.getInstance().printLines(lines);
            }
        }, onSuccess, onError);
    }

    public static boolean canShowDialog(Activity a) {
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }
}
