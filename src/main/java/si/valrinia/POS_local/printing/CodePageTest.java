package si.valrinia.POS_local.printing;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.function.Consumer;

import si.valrinia.POS_local.printing.printer.PrinterCodePage;
import si.valrinia.POS_local.printing.printer.PrinterText;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;

/**
 * The test page for picking a code page.
 *
 * <p>Prints the Slovene letters under every ESC/POS code page table,
 * encoded with each charset the phone offers, so the matching
 * combination can be read off the paper.
 *
 * <p>This is diagnostics, not a feature.
 */
public final class CodePageTest {

    /** The sample letters, lower and upper case. */
    private static final String SAMPLE = "ščžđć ŠČŽĐĆ";
    /** The part of it printed in every sweep line. */
    private static final String SLOVENE = "ščž";

    /**
     * Every table id from 0 to 63 inclusive is swept, which gives 64 lines.
     */
    private static final int FIRST = 0x00;
    private static final int LAST = 0x3F;

    private static final byte ESC = 0x1B;
    private static final byte LF = 0x0A;

    /** Java charset, then the label printed on the paper. */
    private static final String[] COLUMNS = {
            "IBM852", "windows-1250", "ISO-8859-2",
    };
    /**
     * This must stay index-aligned with COLUMNS, because missingColumns pairs the two arrays by
     * position.
     */
    private static final String[] COLUMN_LABELS = {
            "852", "1250", "8859-2",
    };

    private CodePageTest() {}

    /** Print the test page, reporting the same way any other print does. */
    public static void go(Activity a, Runnable onSuccess, Consumer<Exception> onError) {
        PrinterTask.go(a, "Tiskam...", new PrinterTask.Work() {
            @Override
            public void run() throws Exception {
                ThermalPrinter2.getInstance().printRaw(page());
            }
        }, onSuccess, onError);
    }

    /**
     * The whole page, as bytes.
     *
     * <p>Labels and commands are encoded as US-ASCII so they print the
     * same under every code page.
     */
    public static byte[] page() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // ESC @ resets the printer before anything is printed on the page.
        write(out, new byte[]{ ESC, '@' });

        line(out, "PREIZKUS KODNIH STRANI");
        line(out, "");
        line(out, "Brez ukaza ESC t:");
        baseline(out, "ASCII", "US-ASCII");
        baseline(out, "UTF8 ", "UTF-8");
        line(out, "");
        line(out, "Stolpci: 852 1250 8859-2");
        missingColumns(out);
        line(out, "Poiscite stolpec, kjer so vse");
        line(out, "tri crke pravilne:");
        line(out, "");

        for (int table = FIRST; table <= LAST; table++) sweep(out, table);

        line(out, "");
        line(out, "Prazna vrstica pomeni, da");
        line(out, "tiskalnik te tabele nima.");
        line(out, "Sporocite stevilko vrstice in");
        line(out, "stolpec, ki je pravilen.");

        restore(out);

        // Feed a few blank lines at the end of the page.
        write(out, new byte[]{ LF, LF, LF });
        return out.toByteArray();
    }

    private static void sweep(ByteArrayOutputStream out, int table) {
        // For example, table 5 prints "t05 ". Locale.US keeps the digits ASCII, and the label goes
        // out before ESC t, so it prints under the table left by the previous reset.
        write(out, ascii(String.format(Locale.US, "t%02d ", table)));
        write(out, selectCodePage(table));

        for (String tableName : COLUMNS) {
            // A charset the phone lacks is printed as dashes; the missing
            // columns are also listed once above.
            if (supported(tableName))
                write(out, SLOVENE.getBytes(Charset.forName(tableName)));
            else
                write(out, ascii("---"));
            write(out, ascii(" "));
        }
        write(out, new byte[]{ LF });

        // Reset the printer so the next line starts from a clean state.
        write(out, new byte[]{ ESC, '@' });
    }

    /** One charset without selecting a code page, for comparison. */
    private static void baseline(ByteArrayOutputStream out, String label, String table) {
        if (!supported(table)) {
            line(out, " " + label + " (ni na voljo)");
            return;
        }
        Charset cs = Charset.forName(table);
        write(out, ascii(" " + label + " "));
        write(out, PrinterText.forCodePage(SAMPLE, cs).getBytes(cs));
        write(out, new byte[]{ LF });
        write(out, new byte[]{ ESC, '@' });
    }

    private static void missingColumns(ByteArrayOutputStream out) {
        StringBuilder missing = new StringBuilder();
        for (int i = 0; i < COLUMNS.length; i++)
            if (!supported(COLUMNS[i])) {
                if (missing.length() > 0) missing.append(" ");
                missing.append(COLUMN_LABELS[i]);
            }
        if (missing.length() > 0)
            line(out, "Telefon nima tabele: " + missing);
    }

    private static void restore(ByteArrayOutputStream out) {
        int id = PrinterCodePage.escPosId();
        // The sweep leaves the printer reset. This re-selects the configured code page, unless
        // escPosId() returns -1.
        if (id != -1) write(out, selectCodePage(id));
    }

    private static boolean supported(String name) {
        try {
            // An illegal charset name throws instead of returning false; any exception counts as
            // unsupported.
            return Charset.isSupported(name);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] selectCodePage(int id) {
        // The id is cast to one byte, and ids used here stay within 0..63.
        return new byte[]{ ESC, 't', (byte) id };
    }

    private static void line(ByteArrayOutputStream out, String s) {
        write(out, ascii(s));
        write(out, new byte[]{ LF });
    }

    private static byte[] ascii(String s) {
        // Characters outside US-ASCII come out as '?', which is why the Slovene labels on this
        // page are written without diacritics.
        return s.getBytes(Charset.forName("US-ASCII"));
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}
