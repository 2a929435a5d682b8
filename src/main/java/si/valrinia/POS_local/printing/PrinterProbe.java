/*
 * Runs a connection check as a PrinterTask, opening a connection to the Sunmi or the thermal
 * printer without printing, and reports through the given callbacks.
 */
package si.valrinia.POS_local.printing;

import android.app.Activity;

import java.util.function.Consumer;

import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinter;

/**
 * Checks that the printer can be reached by opening a connection to it,
 * without printing anything.
 */
public final class PrinterProbe {

    private PrinterProbe() {}

    public static void go(Activity a, Runnable onSuccess, Consumer<Exception> onError) {
        PrinterTask.go(a, "Preverjam povezavo...", new PrinterTask.Work() {
            @Override
            public void run() throws Exception {
                // Only one printer is opened, chosen by PrinterType.isSunmi when the work runs.
                if (PrinterType.isSunmi())
                    SunmiPrinter.getInstance().openConnection();
                else
                    ThermalPrinter2.getInstance().openConnection();
            }
        }, onSuccess, onError);
    }
}
