package si.valrinia.POS_local.printing.printer;

/**
 * Whether the configured printer is ready to print (Bluetooth: a printer must be selected).
 */
public final class PrinterAvailability {

    private PrinterAvailability() {
    }

    /**
     * Only Bluetooth printing needs a stored printer; other printer types are always reported
     * ready.
     */
    public static boolean isReady() {
        if (PrinterType.isBluetooth()) {
            // Restrict printing to a paired printer chosen in the printer selection dialog.
            return PrinterChooser.isSelected();
        }
        return true;
    }
}
