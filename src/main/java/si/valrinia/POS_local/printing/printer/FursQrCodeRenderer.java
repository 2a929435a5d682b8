/*
 * Finds the text inside a <qrcode ...>...</qrcode> tag in a print line and draws it as a
 * black-on-white QR bitmap. contentOf isolates the payload. render gets the module matrix from
 * FursQrMatrix.encode and scales each module to a 7×7 pixel block, surrounded by that class's
 * quiet-zone margin.
 */
package si.valrinia.POS_local.printing.printer;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Arrays;

public final class FursQrCodeRenderer {

    private static final String TAG_OPEN = "<qrcode";
    private static final String TAG_CLOSE = "</qrcode>";

    private static final int MODULE_DOTS = 7;


    private FursQrCodeRenderer() {
    }

    /**
     * The opening tag may carry attributes, because the payload starts after the first '>' that
     * follows "<qrcode". For example, "<qrcode x>abc </qrcode>" gives "abc". A line missing any of
     * the three parts gives null.
     */
    public static String contentOf(String line) {
        if (line == null) {
            return null;
        }
        int open = line.indexOf(TAG_OPEN);
        if (open < 0) {
            return null;
        }
        int start = line.indexOf('>', open);
        if (start < 0) {
            return null;
        }
        int close = line.indexOf(TAG_CLOSE, start);
        if (close < 0) {
            return null;
        }
        return line.substring(start + 1, close).trim();
    }

    public static Bitmap render(String text) throws WriterException {
        ByteMatrix matrix = FursQrMatrix.encode(text);
        // The side length covers the matrix plus a quiet zone on both sides. For a 21-module
        // matrix, it is (21 + 2·4)·7 = 203 pixels, with the code starting 28 pixels in.
        int size = (matrix.getWidth() + 2 * FursQrMatrix.QUIET_ZONE_MODULES) * MODULE_DOTS;
        int quiet = FursQrMatrix.QUIET_ZONE_MODULES * MODULE_DOTS;

        int[] pixels = new int[size * size];
        // The canvas starts opaque white, so only dark modules (value 1) need to be written.
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y) == 1) {
                    int left = quiet + x * MODULE_DOTS;
                    int top = quiet + y * MODULE_DOTS;
                    for (int yy = top; yy < top + MODULE_DOTS; yy++) {
                        for (int xx = left; xx < left + MODULE_DOTS; xx++) {
                            pixels[yy * size + xx] = 0xFF000000;
                        }
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
