package si.valrinia.POS_local.printing.printer;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import si.valrinia.POS_local.printing.printer.utils.Utils;

/**
 * Adapts text to what the printer's charset can encode and to the column width in bytes.
 */
public final class PrinterText {

    /** Euro sign. */
    private static final char EURO = '€';

    private PrinterText() {
    }

    /**
     * Replaces characters the charset cannot encode: € becomes "EUR", anything else its
     * {@link Utils#toSicnik} form, or '?' if that cannot be encoded either.
     */
    public static String forCodePage(String value, Charset charset) {
        // Characters the charset can encode are kept as they are, so only the rest are replaced.
        CharsetEncoder encoder = charset.newEncoder();
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (encoder.canEncode(c)) {
                out.append(c);
            } else if (c == EURO) {
                out.append("EUR");
            } else {
                char base = Utils.toSicnik(c);
                out.append(encoder.canEncode(base) ? base : '?');
            }
        }
        return out.toString();
    }

    /**
     * Shortens a line whose encoded length exceeds {@code width} bytes by removing spaces from
     * the widest gaps, at most as many as the extra bytes multi-byte characters add.
     */
    public static String fitToWidth(String value, Charset encoding, int width) {
        // spare is the number of bytes over the width, and spill is the number of extra bytes that
        // multi-byte characters add. Example in UTF-8: "Čaj   1,00" has 10 chars and 11 bytes.
        // With width 10 both values are 1, so one space is removed, giving "Čaj  1,00".
        int spare = value.getBytes(encoding).length - width;
        int spill = value.getBytes(encoding).length - value.length();
        // Lines that already fit, or whose characters are all single-byte, are returned unchanged.
        if (spare <= 0 || spill <= 0) {
            return value;
        }
        StringBuilder fit = new StringBuilder(value);
        for (int freed = 0; freed < Math.min(spare, spill); freed++) {
            // Stops early when no run of two or more spaces remains, so the result may still
            // exceed width.
            if (!removeOneSpaceFromWidestGap(fit)) {
                break;
            }
        }
        return fit.toString();
    }

    /** Removes one space from the widest run of two or more spaces; false if there is none. */
    private static boolean removeOneSpaceFromWidestGap(StringBuilder line) {
        int bestStart = -1;
        // Starting at 1 means single spaces are never removed, which keeps words apart.
        int bestWidth = 1;
        for (int i = 0; i < line.length(); ) {
            if (line.charAt(i) != ' ') {
                i++;
                continue;
            }
            int run = i;
            while (run < line.length() && line.charAt(run) == ' ') {
                run++;
            }
            // Ties go to the leftmost run
            if (run - i > bestWidth) {
                bestStart = i;
                bestWidth = run - i;
            }
            i = run;
        }
        if (bestStart < 0) {
            return false;
        }
        // Deleting the first space of the run shortens it by one.
        line.deleteCharAt(bestStart);
        return true;
    }
}
