/*
 * Sends receipt lines to a paired Bluetooth ESC/POS printer through one shared instance that keeps
 * the connection and an EscPosPrinter open between jobs. printLines checks the Bluetooth state,
 * then makes up to two attempts, each calling ensureConnected and then printDocument; a failed
 * attempt disconnects so the next one starts from a fresh connection. printDocument groups plain
 * lines into the library's formatted-text markup built by printInvoiceLine, and writes tall lines
 * and UPN QR lines as raw bytes on the same connection between those groups. The connection is
 * rebuilt when the stored printer address changes, and the EscPosPrinter is rebuilt when the code
 * page or charset changes.
 */
package si.valrinia.POS_local.printing.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.zxing.WriterException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;

public class ThermalPrinter2 {

    private static final String TAG = "ThermalPrinter2";

    private static final int BLUETOOTH_DPI = 230;

    private static final float PRINTABLE_MM = 48f;

    /**
     * Used both for the EscPosPrinter and by printable(), so text is cut to the same width the
     * library lays out.
     */
    private static final int CHARACTERS_PER_LINE = 32;

    /** Up to {@value} connect-and-print attempts per job. */
    private static final int MAX_PRINT_RETRIES = 2;

    /** Tall (double-height) line markers. */
    private static final String TALL_OPEN = "{!{!{";
    private static final String TALL_CLOSE = "}!}!}";

    /**
     * Created on the first getInstance call; every caller shares its connection, printer and
     * cached code page.
     */
    private static ThermalPrinter2 instance;

    /**
     * Null after disconnect. Raw output (tall lines, UPN QR bands, printRaw) is written here
     * directly rather than through printer.
     */
    DeviceConnection connection;

    /**
     * Bound to the current connection; set to null whenever the connection is replaced, so
     * ensureConnected builds a new one.
     */
    EscPosPrinter printer;

    /**
     * Address of the printer the open connection belongs to; a different stored
     * printer forces a reconnect.
     */
    private String connectedTarget;

    /**
     * The code page the open connection was set up with. The encoding is fixed when
     * the printer is created, so changing it requires recreating the printer.
     */
    private String printerCodePage;

    /** The code page and charset together: either one changing requires a new printer. */
    private static String codePageKey() {
        // Joins the ESC/POS id and the charset name with a slash, so a change in either one gives
        // a different key and forces a new printer.
        return PrinterCodePage.escPosId() + "/" + PrinterCodePage.charset().name();
    }

    private ThermalPrinter2() {
    }

    public static ThermalPrinter2 getInstance() {
        if (instance == null) {
            instance = new ThermalPrinter2();
        }

        return instance;
    }

    /**
     * Encoding, barcode and parser errors are rethrown at once, with no second attempt and no
     * disconnect; any other exception counts as a failed attempt.
     */
    public void printLines(ArrayList<String> commands) throws Exception {

        // Read before validate so every error message can name the printer.
        String printerName = describeTarget();

        validate();

        Exception lastException = null;

        for (int attempt = 0; attempt < MAX_PRINT_RETRIES; attempt++) {
            try {
                ensureConnected();
                printDocument(commands);
                return;
            } catch (EscPosEncodingException e) {
                throw new Exception("Napaka pri kodiranju besedila za tiskanje.", e);
            } catch (EscPosBarcodeException e) {
                throw new Exception("Napaka pri tiskanju črtne kode ali QR kode.", e);
            } catch (EscPosParserException e) {
                throw new Exception("Napaka pri obdelavi besedila za tiskanje.", e);
            } catch (Exception e) {
                // Disconnecting clears connectedTarget, so the next attempt's ensureConnected
                // opens a fresh connection instead of reusing the failed one.
                lastException = e;
                Log.w(TAG, "Print attempt " + (attempt + 1) + " failed: " + e.getMessage());
                disconnect();
            }
        }

        // The loop only ends here after every attempt has thrown; a null message becomes empty so
        // the checks below cannot fail.
        String message = lastException != null ? lastException.getMessage() : "";
        if (message == null) message = "";
        // Connection failures are recognised by type or by a lowercased phrase in the message, so
        // "Broken pipe" and "Socket closed" both get the power-and-range hint; anything else is
        // reported with its own message.
        if (lastException instanceof EscPosConnectionException
                || message.toLowerCase().contains("broken pipe")
                || message.toLowerCase().contains("connection reset")
                || message.toLowerCase().contains("socket")
                || message.toLowerCase().contains("stream")) {
            throw new Exception("Povezava s tiskalnikom '" + printerName + "' ni uspela. " +
                    "Preverite, da je tiskalnik vklopljen in v dosegu.", lastException);
        }

        throw new Exception("Napaka pri tiskanju: " + message, lastException);
    }

    private String target() {
        return GPersistentString.Get("printer");
    }

    /**
     * Falls back to the stored address when no name is stored or the name is empty.
     */
    private String describeTarget() {
        String name = GPersistentString.Get("printer_name");
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return GPersistentString.Get("printer");
    }

    /**
     * Only the Bluetooth checks run here, whatever printer type is selected.
     */
    private void validate() throws Exception {
        String target = GPersistentString.Get("printer");
        validateBluetoothState(target);
    }

    /**
     * Checks run in order: an adapter exists, it is enabled, an address is stored, at least one
     * device is bonded. The first failure ends the checks with a user message. On Android, reading
     * bonded devices without permission throws SecurityException, which is reported as missing
     * permission.
     */
    private void validateBluetoothState(String target) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            throw new Exception("Bluetooth ni podprt na tej napravi.");
        }

        if (!adapter.isEnabled()) {
            throw new Exception("Bluetooth je izklopljen. Prosimo, vklopite Bluetooth.");
        }

        if (target == null || target.isEmpty()) {
            throw new Exception("Tiskalnik ni nastavljen. Izberite tiskalnik v nastavitvah.");
        }

        try {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices.isEmpty()) {
                throw new Exception("Ni povezanih Bluetooth naprav. Povežite tiskalnik v nastavitvah naprave.");
            }
        } catch (SecurityException e) {
            throw new Exception("Aplikacija nima dovoljenja za Bluetooth. Prosimo, dovolite dostop do Bluetooth-a.", e);
        }
    }

    /**
     * Two levels of reuse: the connection is kept while the stored address equals connectedTarget,
     * and the printer is kept while the code page key is unchanged. For example, changing only the
     * code page keeps the Bluetooth connection and recreates just the EscPosPrinter.
     */
    private void ensureConnected() throws Exception {
        String target = target();
        // A null connectedTarget, as left by disconnect, also forces a new connection.
        if (connection == null || connectedTarget == null || !connectedTarget.equals(target)) {
            disconnect();
            connection = createConnection();
            connectedTarget = target;
            printer = null;
        }

        if (printer != null && codePageKey().equals(printerCodePage)) {
            return;
        }

        // Recorded before construction; if the constructor throws, printer stays null and the next
        // call builds it again.
        printerCodePage = codePageKey();

        printer = new EscPosPrinter(
                connection,
                BLUETOOTH_DPI,
                PRINTABLE_MM,
                CHARACTERS_PER_LINE,
                PrinterCodePage.encoding()
        );
    }

    private DeviceConnection createConnection() throws Exception {
        return createConnectionByMac(GPersistentString.Get("printer"), GPersistentString.Get("printer_name"));
    }

    /**
     * Expects validate to have run, because the adapter is not checked for null here. The address
     * must equal a bonded device's address exactly.
     */
    private DeviceConnection createConnectionByMac(String mac, String name) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

        if (bondedDevices == null || bondedDevices.isEmpty()) {
            throw new Exception("Ni sparjenih Bluetooth naprav. Sparite tiskalnik v nastavitvah naprave.");
        }

        BluetoothDevice device = null;
        for (BluetoothDevice bluetoothDevice : bondedDevices) {
            if (bluetoothDevice.getAddress().equals(mac)) {
                device = bluetoothDevice;
                break;
            }
        }

        if (device == null) {
            // Falls back to the address when no name is stored.
            String displayName = (name == null || name.isEmpty()) ? mac : name;
            throw new Exception("Tiskalnik '" + displayName + "' ni med sparjenimi napravami. " +
                "Sparite ga v nastavitvah naprave ali izberite drug tiskalnik.");
        }

        return new SppBluetoothConnection(device);
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Connects ahead of a print job; on failure everything is closed and a single connection
     * message is thrown, with no retry.
     */
    public void openConnection() throws Exception {
        String printerName = describeTarget();

        validate();

        try {
            ensureConnected();
        } catch (Exception e) {
            disconnect();
            throw new Exception("Povezava s tiskalnikom '" + printerName + "' ni uspela. " +
                    "Preverite, da je tiskalnik vklopljen in v dosegu.", e);
        }
    }

    /**
     * Sends the bytes unchanged, bypassing markup, code page handling and the retry loop; any
     * failure disconnects.
     */
    public void printRaw(byte[] bytes) throws Exception {
        String printerName = describeTarget();

        validate();

        try {
            ensureConnected();
            connection.write(bytes);
            connection.send();
        } catch (Exception e) {
            disconnect();
            throw new Exception("Povezava s tiskalnikom '" + printerName + "' ni uspela. " +
                    "Preverite, da je tiskalnik vklopljen in v dosegu.", e);
        }
    }

    /**
     * Closing errors are only logged, so the fields are still cleared and the next ensureConnected
     * starts clean. The printer is closed before its connection.
     */
    private void disconnect() {
        if (printer != null) {
            try {
                printer.disconnectPrinter();
            } catch (Exception e) {
                Log.e(TAG, "Error disconnecting printer", e);
            }
            printer = null;
        }

        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error disconnecting connection", e);
            }
            connection = null;
        }

        connectedTarget = null;
    }

    private void printDocument(ArrayList<String> commands) throws Exception {
        /* Plain lines are collected and printed together as formatted text. A tall
           line or a UPN QR line first flushes the collected lines and is then written
           raw, so the order on paper is kept.

           With a UTF-8 code page the tall markers are stripped and the line is
           printed as plain text. */
        boolean utf8 = isUtf8(PrinterCodePage.charset());

        ArrayList<String> pending = new ArrayList<>();

        for (String line : commands) {
            // Once its markers are stripped the line no longer counts as tall below, so it joins
            // the pending plain lines.
            if (utf8 && isTall(line)) {
                line = line.substring(TALL_OPEN.length(), line.length() - TALL_CLOSE.length());
            }

            String qr = UpnQrCode.contentOf(line);

            if (isTall(line) || qr != null) {
                // Flushed without a feed so the raw output follows the collected text directly.
                printRun(pending, /*withFeed*/ false);
                pending.clear();

                if (qr != null) {
                    printUpnQr(qr);
                } else {
                    printTall(line.substring(TALL_OPEN.length(), line.length() - TALL_CLOSE.length()));
                }
            } else {
                pending.add(line);
            }
        }

        // Always sends at least the trailing feed: with nothing pending the markup is only
        // "[L]\n", which prints a blank line.
        printRun(pending, /*withFeed*/ true);
    }

    /**
     * The UPN QR code as a GS v 0 bitmap, sent centred in bands of
     * {@code UPN_QR_BAND_ROWS} rows.
     */
    private void printUpnQr(String content) throws Exception {
        byte[] raster;

        try {
            // A WriterException, such as content over 411 bytes, is logged and the code is
            // skipped; the rest of the document still prints.
            raster = UpnQrCode.raster(UpnQrCode.encode(content));
        } catch (WriterException e) {
            Log.w(TAG, "UPN QR could not be prepared for printing: " + e.getMessage());

            return;
        }

        // With the shown UpnQrCode constants, quietDots is round(2 * 384 / 77) = 10, so the raster
        // has 10 + 384 + 10 = 404 rows of 48 bytes.
        int rows = raster.length / UpnQrCode.ROW_BYTES;

        connection.write(ALIGN_CENTRE);

        // The 404 rows go out as bands of 128, 128, 128 and 20 rows, each sent before the next is
        // built.
        for (int start = 0; start < rows; start += UPN_QR_BAND_ROWS) {
            int height = Math.min(UPN_QR_BAND_ROWS, rows - start);

            // The GS v 0 header gives the width in bytes and then the height in rows, each as low
            // byte followed by high byte: 48, 0 and, for a full band, 128, 0.
            connection.write(new byte[]{
                    0x1D, 0x76, 0x30, 0x00,
                    (byte) (UpnQrCode.ROW_BYTES & 0xff), (byte) (UpnQrCode.ROW_BYTES >> 8),
                    (byte) (height & 0xff), (byte) (height >> 8)
            });
            connection.write(Arrays.copyOfRange(raster,
                    start * UpnQrCode.ROW_BYTES, (start + height) * UpnQrCode.ROW_BYTES));
            connection.send();
        }

        // Restores left alignment so the text after the code is not centred.
        connection.write(ALIGN_LEFT);
        connection.send();
    }

    private static final byte[] ALIGN_CENTRE = {0x1B, 0x61, 1};

    private static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0};

    private static final int UPN_QR_BAND_ROWS = 128;

    /**
     * Both markers are required; a line with only the opening marker is not tall.
     */
    private static boolean isTall(String line) {
        return line.startsWith(TALL_OPEN) && line.endsWith(TALL_CLOSE);
    }

    private static boolean isUtf8(Charset charset) {
        return "UTF-8".equalsIgnoreCase(charset.name());
    }

    /* GS ! character size: double height, and back to normal size. */
    private static final byte[] DOUBLE_HEIGHT = {0x1D, 0x21, 0x01};

    private static final byte[] NORMAL_SIZE = {0x1D, 0x21, 0x00};

    /**
     * withFeed appends an empty left-aligned line after the run.
     */
    private void printRun(ArrayList<String> run, boolean withFeed) throws Exception {
        String markup = printInvoiceLine(run);
        if (withFeed) {
            markup = markup + "[L]\n";
        }

        // An empty run without a feed gives empty markup, and the library is not called at all.
        if (!markup.isEmpty()) {
            printer.printFormattedText(markup, 0f);
        }
    }

    /**
     * A tall line written raw: left alignment, double height on, the text in the
     * printer's code page, a line feed, then normal size again.
     */
    private void printTall(String text) throws Exception {
        // The text is converted for the code page and encoded in its charset, but not fitted to
        // the line width as printable() does. Normal size is set after the line feed so later
        // output is not double height.
        Charset charset = PrinterCodePage.charset();

        connection.write(ALIGN_LEFT);
        connection.write(DOUBLE_HEIGHT);
        connection.write(PrinterText.forCodePage(text, charset).getBytes(charset));
        connection.write(new byte[] {'\n'});
        connection.write(NORMAL_SIZE);
        connection.send();
    }

    /**
     * Lines are checked in a fixed order: signature, FURS QR, tall, centred, leading space, then
     * left alignment by default.
     */
    String printInvoiceLine(ArrayList<String> commands) throws EscPosBarcodeException {
        /* Each line becomes one line of the library's formatted-text markup: an
           image tag for signatures and FURS QR codes, the tall font, or [C], [R]
           or [L] alignment. */
        Charset charset = PrinterCodePage.charset();

        StringBuilder string = new StringBuilder("");

        for (String line : commands) {
            // A signature that cannot be read or converted produces no output line at all.
            if (SignatureLine.isIn(line)) {
                String image = asImageTag(line);
                if (image != null) {
                    string.append("[C]").append(image).append("\n");
                }
                continue;
            }

            String qr = FursQrCodeRenderer.contentOf(line);

            if (qr != null) {
                string.append("[C]<img>")
                        .append(qrCodeToHexadecimalString(qr))
                        .append("</img>")
                        .append("\n");
                continue;

            } else if (line.startsWith(TALL_OPEN) && line.endsWith(TALL_CLOSE)) {
                // replace removes every occurrence of the markers, not only those at the ends.
                string.append("<font size='tall'>")
                        .append(printable(line.replace(TALL_OPEN, "").replace(TALL_CLOSE, ""), charset))
                        .append("</font>")
                        .append("\n");
                continue;

            } else if (line.startsWith("{C{C{")) {
                // A line that starts with the centre marker but does not end with it falls through
                // to [L] with its markers left in the text.
                if (line.endsWith("}C}C}")) {

                    string.append("[C]")
                            .append(printable(line.replace("{C{C{", "").replace("}C}C}", ""), charset))
                            .append("\n");
                    continue;
                }

            } else if (line.startsWith(" ")) {
                // A leading space marks the line for right alignment; the space itself stays in
                // the printed text.
                string.append("[R]")
                        .append(printable(line, charset))
                        .append("\n");
                continue;
            }

            string.append("[L]")
                    .append(printable(line, charset))
                    .append("\n");

        }
        return string.toString();
    }

    /** A line made to the paper's width in its code page, ready for the printer. */
    private static String printable(String text, Charset charset) {
        return PrinterText.fitToWidth(PrinterText.forCodePage(text, charset), charset, CHARACTERS_PER_LINE);
    }

    private String asImageTag(String line) {
        try {
            Bitmap image = SignatureLine.read(line);
            if (image == null) {
                return null;
            }

            // Needs printer to be set, which ensureConnected guarantees before printDocument runs.
            return "<img>" + PrinterTextParserImg
                    .bitmapToHexadecimalString(printer, image) + "</img>";
        } catch (Exception e) {
            Log.w(TAG, "Signature could not be prepared for printing: " + e.getMessage());
            return null;
        }
    }

    /**
     * A WriterException becomes an EscPosBarcodeException, which printLines reports as a barcode
     * error without retrying.
     */
    private String qrCodeToHexadecimalString(String qrCode) throws EscPosBarcodeException {
        try {
            return PrinterTextParserImg.bitmapToHexadecimalString(printer, FursQrCodeRenderer.render(qrCode), false);
        } catch (WriterException e) {
            throw new EscPosBarcodeException("Unable to encode QR code");
        }
    }
}
