package si.valrinia.POS_local.printing.printer;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinterService;

/**
 * The user-selectable printer backends. The choice is stored under {@code printerTip};
 * the first entry is "auto", which resolves at print time from what the device
 * actually has (PAX, then Sunmi service, else Bluetooth).
 *
 * Read {@link #resolved()} anywhere a decision depends on the printer — it never
 * returns {@link #AUTO}.
 */
public final class PrinterType {

    public static final String AUTO = "auto";
    public static final String SUNMI = "sunmi";
    public static final String PAX = "pax";
    public static final String BLUETOOTH = "bluetooth";
    public static final String TELPO = "telpo";

    public static final String KEY = "printerTip";

    /** Labels and values in selector display order: auto first. */
    public static final String[] LABELS = {"Samodejno", "SUNMI (vgrajen)", "PAX (vgrajen)", "Bluetooth", "TELPO"};
    public static final String[] VALUES = {AUTO, SUNMI, PAX, BLUETOOTH, TELPO};

    private PrinterType() {
    }

    /**
     * The printer backend to actually use right now. "auto" (or an unknown value)
     * resolves to the best match for the hardware present. Never returns
     * {@link #AUTO}, so callers never have to special-case it.
     */
    public static String resolved() {
        String stored = GPersistentString.Get(KEY);

        if (SUNMI.equals(stored) || PAX.equals(stored)
                || BLUETOOTH.equals(stored) || TELPO.equals(stored)) {
            return stored;
        }

        return detected();
    }

    public static boolean isSunmi() {
        return SUNMI.equals(resolved());
    }

    public static boolean isPax() {
        return PAX.equals(resolved());
    }

    /** The Bluetooth print path, which TELPO printers use as well. */
    public static boolean isBluetooth() {
        String tip = resolved();
        return BLUETOOTH.equals(tip) || TELPO.equals(tip);
    }

    public static boolean isTelpo() {
        return TELPO.equals(resolved());
    }

    /** Human-readable description of the current choice. */
    public static String describe() {
        String stored = GPersistentString.Get(KEY);

        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(stored) && !AUTO.equals(VALUES[i]))
                return LABELS[i];
        }

        return "Samodejno: " + nameOf(detected());
    }

    private static String detected() {
        if (PaxPrinter.isPaxDevice())
            return PAX;
        if (SunmiPrinterService.isPresent())
            return SUNMI;
        return BLUETOOTH;
    }

    private static String nameOf(String value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(value))
                return LABELS[i];
        }
        return value;
    }
}
