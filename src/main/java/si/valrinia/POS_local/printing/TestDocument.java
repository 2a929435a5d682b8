package si.valrinia.POS_local.printing;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.printing.printer.PrinterChooser;
import si.valrinia.POS_local.printing.printer.PrinterCodePage;
import si.valrinia.POS_local.printing.printer.PrinterType;

/**
 * A short test page that tells a person whether the printer works.
 */
public final class TestDocument {

    // Line width of a printed document.
    private static final int WIDTH = 32;

    /**
     * The escapes keep these letters independent of the source file's encoding. They are the same
     * letters CodePageTest prints.
     */
    private static final String SUMNIKI = "Sumniki: \u0161\u010d\u017e\u0111\u0107 \u0160\u010c\u017d\u0110\u0106";

    private TestDocument() {}

    public static ArrayList<String> lines(Context context) {
        ArrayList<String> lines = new ArrayList<>();

        // The title lines use the same centring markup that DocumentComposer uses.
        lines.add(centered(context.getString(R.string.app_name)));
        lines.add(centered("PREIZKUSNI TISK"));
        lines.add("");
        lines.add(repeated('-'));
        lines.add("");
        lines.add("Tiskalnik:");
        lines.add(PrinterType.describe());
        // Printers that are not Bluetooth get a single blank line here instead of the device and
        // code page lines.
        if (PrinterType.isBluetooth()) {
            // Selected device and code page apply only to Bluetooth printers.
            lines.add(PrinterChooser.describeSelected());
            lines.add("");
            lines.add("Kodna stran: " + PrinterCodePage.describe());
        } else {
            lines.add("");
        }
        lines.add(SUMNIKI);
        lines.add("Datum: " + now());
        lines.add("");
        lines.add(ruler());
        lines.add(repeated('-'));
        lines.add("");
        lines.add(centered("Tiskalnik deluje"));
        return lines;
    }

    private static String centered(String text) {
        return "{C{C{" + text + "}C}C}";
    }

    /**
     * 1234567890123... across the full width - makes a line that is cut
     * or shifted by a column visible.
     */
    private static String ruler() {
        StringBuilder r = new StringBuilder();
        // With WIDTH 32 this gives "12345678901234567890123456789012", and each digit is the
        // column number modulo 10.
        for (int i = 1; i <= WIDTH; i++) r.append(i % 10);
        return r.toString();
    }

    private static String repeated(char c) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < WIDTH; i++) r.append(c);
        return r.toString();
    }

    private static String now() {
        // The format matches the date line in DocumentComposer's footer and uses the default
        // locale.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
