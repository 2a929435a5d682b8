package si.valrinia.POS_local.order_formatting_serialization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a captured dobavnica signature PNG as a single {@code <signature>…</signature>}
 * line wrapped in {@code {C{C{...}C}C}} format tags, and decodes such a line back
 * into a bitmap.
 *
 * <p>The PNG is scaled down to the paper width and drawn over white before
 * encoding.
 */
public final class SignatureLine {
    private SignatureLine() {}

    private static final String OPEN = "<signature>";
    private static final String CLOSE = "</signature>";

    // Widest signature image, in pixels.
    private static final int MAX_WIDTH_PX = 384;

    // Same flags for encoding and decoding.
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    /**
     * Builds the {@code <signature>} line for {@code signature}, or {@code null} when
     * there is no signature or it cannot be encoded. The returned
     * line is a ready-to-append {@code {C{C{...}C}C}} entry for a body list.
     */
    public static String of(Bitmap signature) {
        if (signature == null) return null;
        try {
            Bitmap ink = forPaper(signature);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ink.compress(Bitmap.CompressFormat.PNG, 100, png);
            // NO_WRAP keeps the encoded image free of line breaks, so the signature stays a single
            // entry in the line list.
            String encoded = Base64.encodeToString(png.toByteArray(), BASE64_FLAGS);
            // The content between the tags must be exactly what read() decodes with the same
            // flags.
            return "{C{C{" + OPEN + encoded + CLOSE + "}C}C}";
        } catch (Exception e) {
            // Leave the signature off rather than fail.
            return null;
        }
    }

    /** Whether {@code line} is a signature line (vs. a text body line). */
    public static boolean isIn(String line) {
        return line != null && line.contains(OPEN) && line.contains(CLOSE);
    }

    /**
     * Decodes the bitmap of a {@code <signature>} {@code line}, or {@code null}
     * when it is not a signature line or cannot be decoded.
     */
    public static Bitmap read(String line) {
        if (!isIn(line)) return null;
        try {
            int start = line.indexOf(OPEN) + OPEN.length();
            int end = line.indexOf(CLOSE);
            // indexOf finds the first tags. A closing tag before the opening one, or no data
            // between them, gives null.
            if (start >= end) return null;
            byte[] png = Base64.decode(line.substring(start, end), BASE64_FLAGS);
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scales {@code src} down to the paper width and paints it over white.
     */
    private static Bitmap forPaper(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        // Images at most MAX_WIDTH_PX wide keep their size and are never enlarged.
        if (width > MAX_WIDTH_PX && width > 0) {
            // The long cast keeps height × 384 from overflowing int. A 1000×500 image becomes
            // 384×192.
            height = (int) ((long) height * MAX_WIDTH_PX / width);
            width = MAX_WIDTH_PX;
        }
        // createBitmap needs positive sizes. A 2000×4 image scales to height 0, which is raised to
        // 1 here.
        height = Math.max(height, 1);
        width = Math.max(width, 1);

        Bitmap flat = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flat);
        // The white fill flattens transparent parts of the PNG to white.
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(src,
                new Rect(0, 0, src.getWidth(), src.getHeight()),
                new Rect(0, 0, width, height),
                paint);
        return flat;
    }
}
