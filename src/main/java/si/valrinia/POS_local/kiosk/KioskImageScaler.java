package si.valrinia.POS_local.kiosk;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decodes a picked picture and brings it down to kiosk size as a JPEG before it is stored. */
final class KioskImageScaler {
    private KioskImageScaler() {}

    /** The longest side a stored menu picture is kept at. */
    static final int LONG_SIDE = 1_000;
    /** The longest side a stored welcome picture is kept at. */
    static final int WELCOME_LONG_SIDE = 1_920;
    /** JPEG quality of stored pictures. */
    static final int QUALITY = 80;

    static int longSideFor(String kind) {
        return KioskImageNames.WELCOME.equals(kind) ? WELCOME_LONG_SIDE : LONG_SIDE;
    }

    /** The bytes the kiosk should store, or an exception that says why they cannot be made.
     *
     *  The picture is decoded, scaled to fit {@code longSideFor(imageKind)}, turned upright, composited
     *  on white (transparency would otherwise turn black under JPEG) and encoded as JPEG. */
    static byte[] jpegFrom(ContentResolver resolver, Uri uri, String imageKind) throws Exception {
        int longSide = longSideFor(imageKind);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The stream is used up by each decode, so the picture is opened again for the pixels and
        // once more for EXIF. This first pass reads the size only.
        InputStream probe = open(resolver, uri);
        try { BitmapFactory.decodeStream(probe, null, bounds); } finally { probe.close(); }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception("Izbrana datoteka ni slika.");

        // Halve only while the decoded long side stays at least the limit; the exact scale is applied below.
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options sampling = new BitmapFactory.Options();
        sampling.inSampleSize = 1;
        while (largest / (sampling.inSampleSize * 2) >= longSide) sampling.inSampleSize *= 2;

        InputStream in = open(resolver, uri);
        Bitmap decoded;
        try { decoded = BitmapFactory.decodeStream(in, null, sampling); } finally { in.close(); }
        if (decoded == null) throw new Exception("Slike ni bilo mogoče prebrati.");

        // Scaling comes before flattening, so the white copy is made at the final size.
        Bitmap result = onWhite(scaleAndTurn(decoded, rotationOf(resolver, uri), longSide));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!result.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
            throw new Exception("Slike ni bilo mogoče pripraviti.");
        }
        result.recycle();
        return out.toByteArray();
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    private static Bitmap scaleAndTurn(Bitmap source, int rotation, int longSide) {
        // Already within the limit and upright: nothing to transform.
        int longest = Math.max(source.getWidth(), source.getHeight());
        // Example: a 2000 px decode against 1920 scales by 0.96.
        float scale = longest > longSide ? longSide / (float) longest : 1f;
        // The same bitmap comes back, not a copy.
        if (scale == 1f && rotation == 0) return source;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Rotation by 90 or 270 swaps width and height but leaves the long side as scaled.
        matrix.postRotate(rotation);
        Bitmap out = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap may hand back the source itself, which must then stay alive.
        if (out != source) source.recycle();
        return out;
    }

    private static Bitmap onWhite(Bitmap source) {
        // Opaque pictures pass through untouched.
        if (!source.hasAlpha()) return source;
        Bitmap flat = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flat);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0, 0, null);
        source.recycle();
        return flat;
    }

    /** The rotation the picture's EXIF orientation asks for, or 0 when it cannot be read. */
    private static int rotationOf(ContentResolver resolver, Uri uri) {
        InputStream in = null;
        try {
            in = open(resolver, uri);
            return KioskImages.degrees(new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            // Any failure reading EXIF leaves the picture as decoded, unrotated.
            return 0;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
    }
}
