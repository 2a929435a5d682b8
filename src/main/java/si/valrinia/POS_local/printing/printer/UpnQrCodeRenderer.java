package si.valrinia.POS_local.printing.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;

/**
 * The UPN QR code as an ARGB bitmap, drawn from the same raster that
 * {@link ThermalPrinter2} sends to the printer.
 */
public final class UpnQrCodeRenderer {

    private UpnQrCodeRenderer() {
    }

    public static Bitmap render(String content) throws WriterException {
        byte[] raster = UpnQrCode.raster(UpnQrCode.encode(content));

        int height = UpnQrCode.heightDots();
        int[] pixels = new int[height * UpnQrCode.WIDTH_DOTS];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < UpnQrCode.WIDTH_DOTS; x++) {
                pixels[y * UpnQrCode.WIDTH_DOTS + x] =
                        UpnQrCode.isBlack(raster, x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        return Bitmap.createBitmap(pixels, UpnQrCode.WIDTH_DOTS, height, Bitmap.Config.ARGB_8888);
    }
}
