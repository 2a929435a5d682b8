package si.valrinia.POS_local.printing.printer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import si.valrinia.POS_local.upn_qr.UpnQrContent;

/**
 * The UPN QR code, rasterised at the thermal printer's width of 384 dots.
 *
 * The symbol is version 15 (77 modules) at error correction level M, with a
 * white margin of 2 modules above and below it.
 */
public final class UpnQrCode {

    public static final int VERSION = 15;

    public static final int MODULES = 17 + 4 * VERSION;

    /** Width of the raster in printer dots. */
    public static final int WIDTH_DOTS = 384;

    /** One byte per 8 horizontal dots: the width of the GS v 0 bitmap. */
    public static final int ROW_BYTES = WIDTH_DOTS / 8;

    /** The white margin above and below the code, in modules. */
    public static final int QUIET_ZONE_MODULES = 2;

    private static final String OPEN = "<upnqr>";

    private static final String CLOSE = "</upnqr>";

    /** Escapes line breaks and itself inside the marked content, so it stays on one line. */
    private static final char ESCAPE = '\\';

    private UpnQrCode() {
    }

    /**
     * Encodes the content as a version 15, level M QR symbol without margin.
     * Content longer than 411 bytes in the UPN charset is rejected.
     */
    public static BitMatrix encode(String content) throws WriterException {
        int bytes = content.getBytes(UpnQrContent.CHARSET).length;

        if (bytes > 411) {
            throw new WriterException(
                    "Vsebina UPN QR ima " + bytes + " bajtov, največ 411.");
        }

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, UpnQrContent.CHARSET.name());
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.QR_VERSION, VERSION);
        hints.put(EncodeHintType.MARGIN, 0);

        return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
    }

    /**
     * The dot positions of the module edges. Rounding spreads the remainder of
     * 384/77 evenly across the modules.
     */
    public static int[] moduleEdges() {
        int[] edges = new int[MODULES + 1];
        for (int i = 0; i <= MODULES; i++) {
            edges[i] = (int) Math.round((double) i * WIDTH_DOTS / MODULES);
        }

        return edges;
    }

    public static int quietDots() {
        return moduleEdges()[QUIET_ZONE_MODULES];
    }

    public static int heightDots() {
        return quietDots() * 2 + WIDTH_DOTS;
    }

    /** A 1-bit raster of {@link #ROW_BYTES} per row; a black module has its bit set. */
    public static byte[] raster(BitMatrix matrix) {
        int[] edges = moduleEdges();
        int quiet = quietDots();
        byte[] raster = new byte[heightDots() * ROW_BYTES];

        for (int row = 0; row < MODULES; row++) {
            for (int col = 0; col < MODULES; col++) {
                if (!matrix.get(col, row)) {
                    continue;
                }

                for (int y = edges[row] + quiet; y < edges[row + 1] + quiet; y++) {
                    for (int x = edges[col]; x < edges[col + 1]; x++) {
                        raster[y * ROW_BYTES + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
        }

        return raster;
    }

    public static boolean isBlack(byte[] raster, int x, int y) {
        return (raster[y * ROW_BYTES + x / 8] & (0x80 >> (x % 8))) != 0;
    }

    /**
     * A centred receipt line carrying the content between UPN QR markers, with
     * backslashes and line breaks escaped.
     */
    public static String lineOf(String content) {
        StringBuilder escaped = new StringBuilder(OPEN);
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == ESCAPE)
                escaped.append(ESCAPE).append(ESCAPE);
            else if (c == '\n')
                escaped.append(ESCAPE).append('n');
            else
                escaped.append(c);
        }

        return "{C{C{" + escaped.append(CLOSE) + "}C}C}";
    }

    /**
     * The content a line prepared by {@link #lineOf} carries, or {@code null} when it
     * does not carry one. The first opening tag and the last closing tag are taken.
     */
    public static String contentOf(String line) {
        if (line == null) return null;

        int start = line.indexOf(OPEN);
        int end = line.lastIndexOf(CLOSE);

        if (start < 0 || end < start + OPEN.length()) return null;

        String escaped = line.substring(start + OPEN.length(), end);

        StringBuilder content = new StringBuilder();

        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);

            if (c == ESCAPE && i + 1 < escaped.length()) {
                char next = escaped.charAt(i + 1);
                content.append(next == 'n' ? '\n' : next);
                i++;
            } else content.append(c);
        }

        return content.toString();
    }
}
