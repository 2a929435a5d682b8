/*
 * Caps a ScrollView's height at a share of the display height by replacing the parent's height
 * spec before the ScrollView measures itself.
 */
package si.valrinia.POS_local.sifranti;

import android.app.Activity;
import android.widget.ScrollView;

/** A scroll view no taller than the given share of the screen height. */
public class CappedScrollView extends ScrollView {

    private final float maxHeightFraction;

    public CappedScrollView(Activity activity, float maxHeightFraction) {
        super(activity);
        this.maxHeightFraction = maxHeightFraction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a 1920 px display and a fraction of 0.5, max is 960; AT_MOST lets the view be
        // shorter but never taller.
        int max = (int) (getResources().getDisplayMetrics().heightPixels * maxHeightFraction);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
    }
}
