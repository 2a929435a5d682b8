// Stand-in for the ESC/POS printer library (not on Maven Central): turns the formatted text markup into ESC/POS bytes and sends them.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.io.UnsupportedEncodingException;

/**
 * Markup, one printed line per text line: an optional leading [L], [C] or [R] (alignment),
 * {@code <font size='tall'>…</font>} (double height) and {@code <img>HEX</img>} (a GS v 0 raster
 * as hex).
 */
public class EscPosPrinter extends EscPosPrinterSize {

    private static final byte[] RESET = {0x1B, 0x40};
    private static final byte[] LINE_SPACING = {0x1B, 0x33, 0x1E};
    private static final byte[] TALL_ON = {0x1D, 0x21, 0x01};
    private static final byte[] SIZE_NORMAL = {0x1D, 0x21, 0x00};
    private static final byte[] LF = {0x0A};
    private static final String TALL_OPEN = "<font size='tall'>";
    private static final String FONT_CLOSE = "</font>";
    private static final String IMG_OPEN = "<img>";
    private static final String IMG_CLOSE = "</img>";

    private DeviceConnection printer;
    private final EscPosCharsetEncoding encoding;

    public EscPosPrinter(DeviceConnection printer, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine,
                         EscPosCharsetEncoding encoding) throws EscPosConnectionException {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        this.encoding = encoding;
        this.printer = printer;
        printer.connect();
        printer.write(RESET);
        printer.write(LINE_SPACING);
        printer.send();
    }

    public EscPosPrinter disconnectPrinter() {
        if (printer != null) {
            printer.disconnect();
            printer = null;
        }
        return this;
    }

    public EscPosPrinter printFormattedText(String text, float mmFeedPaper)
            throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        if (printer == null || !printer.isConnected()) {
            throw new EscPosConnectionException("Unable to connect to printer.");
        }
        String[] lines = text.split("\n", -1);
        // The text ends with a line feed, so the last piece is not a line.
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            printLine(lines[i]);
        }
        int feed = mmToPx(mmFeedPaper);
        if (feed > 0) {
            printer.write(new byte[]{0x1B, 0x4A, (byte) Math.min(feed, 255)});
        }
        printer.send();
        return this;
    }

    /**
     * This stub reads only a single leading [L], [C] or [R] tag and whole-line tall-font or img
     * tags, so other markup such as <b> or <barcode> is printed as literal text. The library
     * parses tags anywhere in a line, including bold, underline, barcodes and QR codes, and lays
     * text out in aligned columns.
     */
    private void printLine(String line) throws EscPosParserException, EscPosEncodingException {
        int align = 0;
        if (line.startsWith("[L]") || line.startsWith("[C]") || line.startsWith("[R]")) {
            align = "LCR".indexOf(line.charAt(1));
            line = line.substring(3);
        }
        printer.write(new byte[]{0x1B, 0x61, (byte) align});

        if (line.startsWith(IMG_OPEN)) {
            if (!line.endsWith(IMG_CLOSE)) {
                throw new EscPosParserException("Invalid <img> tag.");
            }
            byte[] raster = PrinterTextParserImg.hexadecimalStringToBytes(
                    line.substring(IMG_OPEN.length(), line.length() - IMG_CLOSE.length()));
            if (raster == null) {
                throw new EscPosParserException("Invalid <img> content.");
            }
            printer.write(raster);
            printer.write(LF);
            return;
        }

        boolean tall = line.startsWith(TALL_OPEN);
        if (tall) {
            if (!line.endsWith(FONT_CLOSE)) {
                throw new EscPosParserException("Invalid <font> tag.");
            }
            line = line.substring(TALL_OPEN.length(), line.length() - FONT_CLOSE.length());
            printer.write(TALL_ON);
        }
        printer.write(encoding.getCommand());
        try {
            printer.write(line.getBytes(encoding.getName()));
        } catch (UnsupportedEncodingException e) {
            throw new EscPosEncodingException(e.getMessage());
        }
        printer.write(LF);
        if (tall) {
            printer.write(SIZE_NORMAL);
        }
    }
}
