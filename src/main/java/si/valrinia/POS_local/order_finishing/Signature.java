/*
 * Shows a signature pad in a dialog on the UI thread, blocks the calling thread until the dialog
 * closes, then stores a signature, if any, in the database and on the order before passing to
 * next. Both buttons close the dialog and release the wait; only a confirmed, non-empty pad gives
 * a signature. It must be called off the UI thread, since the wait needs the UI thread to show and
 * close the dialog.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;

/**
 * Asks the buyer to sign the dobavnica on the screen, stores the signature with the document and
 * continues the chain. It runs on a worker thread and waits for the dialog; "Brez podpisa"
 * continues without one.
 */
public class Signature extends FinishingOperationBase implements IFinishingOperation {

    public Signature(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        // A one-element array lets the UI lambda hand the bitmap back to this thread.
        final Bitmap[] signed = new Bitmap[1];
        // Counted down once by the dismiss listener, whichever button closed the dialog.
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            SignaturePad pad = new SignaturePad(activity);
            // Fixed 400 px height, full width of the dialog.
            pad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
            new AlertDialog.Builder(activity)
                    .setTitle("Podpis prejemnika")
                    .setView(pad)
                    .setCancelable(false)
                    .setPositiveButton("Potrdi", (d, w) -> signed[0] = pad.isEmpty() ? null : pad.bitmap())
                    .setNegativeButton("Brez podpisa", null)
                    .setOnDismissListener(d -> done.countDown())
                    .show();
        });
        // Blocks until dismissal; the latch also makes the bitmap written on the UI thread visible
        // here.
        done.await();

        // Null after "Brez podpisa" or after confirming an empty pad, so nothing is saved.
        if (signed[0] != null) {
            // Saved by order ID, so the order must already have been created by an earlier step.
            OrderStore.Factory.getStore(activity.getApplicationContext()).saveSignature(order.getId(), signed[0]);
            order.setSignature(signed[0]);
        }
        if (next != null)
            next.Execute(extras, order);
    }

    /** Draws the finger's strokes in black on white. */
    static class SignaturePad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // A down event starts a new stroke without drawing; each later event draws a line to
            // the new point.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(e.getX(), e.getY());
            } else {
                path.lineTo(e.getX(), e.getY());
                // Any event after a down counts as signing, so even a single tap marks the pad as
                // non-empty.
                empty = false;
            }
            invalidate();
            return true;
        }

        boolean isEmpty() {
            return empty;
        }

        Bitmap bitmap() {
            // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out still gives a 1 ×
            // 1 image.
            Bitmap b = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // The view's white background is not part of the path, so it is painted into the
            // bitmap here.
            c.drawColor(Color.WHITE);
            c.drawPath(path, paint);
            return b;
        }
    }
}
