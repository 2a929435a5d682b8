/*
 * Runs the android.hardware.Camera preview on a SurfaceView and decodes barcodes from it with
 * ZXing. When the surface is created, the camera opens and previews, and a chain starts. A
 * one-shot preview callback hands each frame's bytes to a single-thread decoder. The decoder posts
 * any result, and the request for the next frame, back to the main thread. release ends the chain
 * by shutting the executor and freeing the camera; it runs on surface destruction or when a caller
 * invokes it.
 */
package si.valrinia.POS_local.barcode_scanning;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A camera preview that decodes barcodes from its frames; after a code is read it rests for the
 * given pause, so one code held in front of the camera is read once.
 */
final class CameraScanner implements SurfaceHolder.Callback {

    static boolean available(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    static boolean permitted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private final SurfaceView view;
    private final OnBarcode onBarcode;
    private final int pauseMs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread decodes frames in order, and it alone touches reader and restUntil.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    /**
     * An elapsed-realtime instant before which frames are skipped undecoded; it starts at 0, so
     * the first frame is decoded.
     */
    private long restUntil;

    CameraScanner(Context context, OnBarcode onBarcode, int pauseMs) {
        this.view = new SurfaceView(context);
        this.onBarcode = onBarcode;
        this.pauseMs = pauseMs;
        view.getHolder().addCallback(this);
    }

    View view() {
        return view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Camera.open returns null when there is no back-facing camera; the surface then stays
            // blank.
            if (camera == null) return;
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            nextFrame();
        } catch (Exception e) {
            // Any failure while opening or configuring releases what was opened, leaving a blank
            // preview and a stopped decoder.
            release();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    private void nextFrame() {
        // A one-shot callback delivers only the next frame, so a new one is registered only after
        // the previous frame is handled. Frames that arrive meanwhile are dropped.
        if (camera != null) camera.setOneShotPreviewCallback((data, cam) -> decode(data, cam));
    }

    private void decode(byte[] data, Camera cam) {
        Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (Exception e) {
            return;
        }
        // After release the executor refuses new tasks, so a late frame is dropped here instead of
        // being rejected with an exception.
        if (decoder.isShutdown()) return;
        decoder.execute(() -> {
            String text = null;
            if (SystemClock.elapsedRealtime() >= restUntil) {
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                            0, 0, size.width, size.height, false);
                    Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                    text = result.getText();
                    // With pauseMs 1500, a code read at 10000 ms makes frames until 11500 ms skip
                    // decoding, while frames keep being requested.
                    restUntil = SystemClock.elapsedRealtime() + pauseMs;
                } catch (Exception notFound) {
                    // A frame with no readable code throws; reset clears the reader before the
                    // next frame.
                    reader.reset();
                }
            }
            final String code = text;
            ui.post(() -> {
                if (code != null) onBarcode.onBarcode(code);
                // Runs on the main thread; once release has set camera to null, this ends the
                // chain.
                nextFrame();
            });
        });
    }

    void release() {
        decoder.shutdown();
        if (camera != null) {
            try {
                camera.setOneShotPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            camera.release();
            camera = null;
        }
    }
}
