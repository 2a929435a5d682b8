// Stand-in for the ESC/POS printer library (not on Maven Central): the paper's size in dots, and bitmaps turned into GS v 0 raster.
package com.dantsu.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

public class EscPosPrinterSize {

    protected final int printerDpi;
    protected final float printerWidthMM;
    protected final int printerNbrCharactersPerLine;
    protected final int printerWidthPx;

    protected EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
        // A whole number of bytes per raster row.
        this.printerWidthPx = mmToPx(printerWidthMM) / 8 * 8;
    }

    public int getPrinterWidthPx() {
        return printerWidthPx;
    }

    public int mmToPx(float mm) {
        return Math.round(mm * printerDpi / 25.4f);
    }

    /**
     * The bitmap as one GS v 0 command: scaled down to the paper width when wider, dark pixels
     * printed; with {@code gradient} grey tones are dithered (error diffusion), else cut at half.
     */
    public byte[] bitmapToBytes(Bitmap bitmap, boolean gradient) {
        if (bitmap.getWidth() > printerWidthPx) {
            int height = Math.max(1, Math.round(bitmap.getHeight() * (float) printerWidthPx / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, printerWidthPx, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;

        float[] grey = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                float alpha = Color.alpha(c) / 255f;
                float lum = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
                // Transparent pixels count as white paper.
                grey[y * width + x] = lum * alpha + 255f * (1 - alpha);
            }
        }

        byte[] out = new byte[8 + rowBytes * height];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0x00;
        out[4] = (byte) (rowBytes & 0xff);
        out[5] = (byte) (rowBytes >> 8);
        out[6] = (byte) (height & 0xff);
        out[7] = (byte) (height >> 8);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float old = grey[y * width + x];
                boolean black = old < 128f;
                if (black) {
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
                if (gradient) {
                    float err = old - (black ? 0f : 255f);
                    spread(grey, width, height, x + 1, y, err * 7 / 16);
                    spread(grey, width, height, x - 1, y + 1, err * 3 / 16);
                    spread(grey, width, height, x, y + 1, err * 5 / 16);
                    spread(grey, width, height, x + 1, y + 1, err / 16);
                }
            }
        }
        return out;
    }

    private static void spread(float[] grey, int width, int height, int x, int y, float err) {
        if (x >= 0 && x < width && y < height) {
            grey[y * width + x] += err;
        }
    }
}
