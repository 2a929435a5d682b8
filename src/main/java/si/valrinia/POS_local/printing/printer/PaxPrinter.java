/*
 * Prints a list of receipt lines on a PAX terminal's built-in printer through the NeptuneLite DAL.
 * printLines obtains the printer on each call, runs init, buffers every line through
 * printInvoiceLine, then calls start and turns any non-zero status into an exception with a
 * Slovenian message. Each line becomes a signature bitmap, a UPN QR bitmap, a FURS QR bitmap or
 * plain text, checked in that order. isPaxDevice lets callers decide whether to use this class,
 * based on the build brand, model or manufacturer.
 */
package si.valrinia.POS_local.printing.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.google.zxing.WriterException;
import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.util.ArrayList;

import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;
import si.valrinia.POS_local.printing.printer.utils.Utils;

public class PaxPrinter {

    private static final String TAG = "PAX_PRINTER";
    /**
     * Created lazily by getInstance on first use.
     */
    private static PaxPrinter instance;
    IDAL dal;

    private PaxPrinter() {
        
    }

    public static PaxPrinter getInstance() {
        if (instance == null) {
            instance = new PaxPrinter();
        }
        return instance;
    }

    public void printLines(Context context, ArrayList<String> content) throws Exception {
        IPrinter printer = null;
        // Errors while obtaining the printer are only logged here; the null check below turns them
        // into a single exception.
        try {
            NeptuneLiteUser user = NeptuneLiteUser.getInstance();
            printer = user.getDal(context).getPrinter();
        } catch (Exception e) {
            Log.e(TAG, "Napaka pri inicializaciji PAX tiskalnika: " + e.getMessage());
        }

        if (printer == null) {
            throw new Exception("PAX tiskalnik ni na voljo!");
        }

        try {
            // 1. Initialize
            printer.init();
            Log.d(TAG, "Printer initialized successfully");
            // 2. Add lines to a buffer
            printInvoiceLine(printer, content);

            // 3. Start print job
            int result = printer.start();

            // A status of 0 counts as success; every other status is mapped through
            // parseResultMessage and thrown.
            if (result == 0) {
                Log.d(TAG, "Print job sent successfully." );
            } else {
                Log.e(TAG, "Print failed with code: " + result);
                throw new Exception(parseResultMessage(result));
            }
        } catch (UnsatisfiedLinkError e) {
            // Wrapped in an Exception so callers that catch Exception also see a missing or
            // incompatible native library.
            Log.e(TAG, "Native library not found or incompatible", e);
            throw new Exception("Tiskalnik PAX ni združljiv s to napravo.", e);
        }
    }

    /**
     * Unlisted codes still produce a message, with the raw number embedded.
     */
    private String parseResultMessage(int result) {
        switch (result) {
            case 1: return "Tiskalnik je zaseden. Poskusite znova.";
            case 2: return "V tiskalniku ni papirja.";
            case 3: return "Napaka v podatkih za tiskanje.";
            case -2: return "Preveč podatkov za en izpis.";
            case 4: return "Napaka tiskalnika.";
            case -4: return "Nabor pisav ni nameščen.";
            case -5: return "Pokrov tiskalnika je odprt.";
            case -6: return "Zagozden rezalnik papirja.";
            case 8: return "Tiskalnik se je pregrel. Počakajte, da se ohladi.";
            case -16: return "Tiskanje ni bilo dokončano.";
            case 9: return "Prenizka napetost tiskalnika.";
            default: return "Napaka tiskalnika (koda " + result + ").";
        }
    }

    private void printInvoiceLine(IPrinter printer, ArrayList<String> content) {

        // Any exception ends the loop and is only logged. printLines then still calls start on
        // whatever was buffered, and the trailing feed is skipped.
        try {
            for (String line : content) {

                // ── Signature bitmap ─────────────────────────────────────
                if (SignatureLine.isIn(line)) {
                    Bitmap bitmap = SignatureLine.read(line);
                    if (bitmap != null) {
                        printer.printBitmap(bitmap);
                    } else {
                        Log.e(TAG, "Failed to decode the signature bitmap.");
                    }
                    continue;
                }

                // ── UPN QR code — renders to bitmap and prints ─
                String upnContent = UpnQrCode.contentOf(line);
                // The UPN check runs on the raw line, before any markers are stripped.
                if (upnContent != null) {
                    try {
                        printer.printBitmap(UpnQrCodeRenderer.render(upnContent));
                    } catch (WriterException e) {
                        Log.e(TAG, "Failed to generate UPN QR bitmap.", e);
                    }
                    continue;
                }

                // ── Strip line markers, then print a FURS QR code as bitmap
                // or the line as text. ──
                String processedLine;
                // Both the prefix and the suffix must be present. replace then removes every
                // occurrence, not just the ends. For example, "{!{!{Total}!}!}" becomes "Total\n".
                // Only the markers are removed; no extra formatting is applied on this printer.
                if (line.startsWith("{!{!{") && line.endsWith("}!}!}")) {
                    processedLine = line.replace("{!{!{", "");
                    processedLine = processedLine.replace("}!}!}", "");
                    processedLine = processedLine + "\n";
                } else if (line.startsWith("{C{C{") && line.endsWith("}C}C}")) {
                    processedLine = line.replace("{C{C{", "");
                    processedLine = processedLine.replace("}C}C}", "");
                    processedLine = processedLine + "\n";
                } else if (line.startsWith(" ")) {
                    processedLine = line + "\n";
                } else {
                    processedLine = line + "\n";
                }

            // The FURS tag is looked for after marker stripping. The appended newline does not
            // matter because contentOf trims the payload.
            String fursContent = FursQrCodeRenderer.contentOf(processedLine);
            if (fursContent != null) {
                try {
                    printer.printBitmap(FursQrCodeRenderer.render(fursContent));
                } catch (WriterException e) {
                    Log.e(TAG, "Failed to generate QR code bitmap.", e);
                }
                continue;
            }
                printer.printStr(Utils.RemoveSumniks(processedLine), null);

            }
            // Extra blank lines are fed after the last line.
            printer.printStr("\n\n\n", null);
        } catch (Exception e) {
            Log.e(TAG, "Error while printing invoice line: " + e.getMessage());
        }
    }

    /**
     * The check is case-insensitive and matches a substring in any of the three fields. For
     * example, brand "PAX" gives true whatever the model is.
     */
    public static boolean isPaxDevice() {
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        Log.d(TAG, "Device info: " + brand + ", " + model + ", " + manufacturer);

        return brand.contains("pax") || model.contains("pax") || manufacturer.contains("pax");
    }

}
