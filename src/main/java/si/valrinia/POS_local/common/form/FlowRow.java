/*
 * Places the visible children in wrapped lines, left to right, with an 8dp gap between children on
 * a line and between lines. onMeasure walks the children once to find the wrapped height, and
 * onLayout repeats the same walk to place them. Both walks must therefore keep the same wrap rule,
 * or children would land outside the measured height. GONE children take no space.
 */
package si.valrinia.POS_local.common.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A wrapping row of child views: children flow left to right and continue
 * on a new line when the row is full.
 */
public class FlowRow extends ViewGroup {

    private final int gap;

    public FlowRow(Context context) {
        this(context, null);
    }

    public FlowRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is 8dp in pixels. For example, at density 2.0 it is 16px.
        gap = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // True for both EXACTLY and AT_MOST. Under UNSPECIFIED the given size is no limit, so
        // every child stays on one line.
        boolean exactly = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Wraps when the next child would pass the right edge. For example, with width 300,
            // gap 16 and 120-wide children, x is 272 after two children, and 272 + 120 > 300 moves
            // the third child down. The x > 0 test stops a child wider than the row from leaving
            // an empty line above it.
            if (exactly && x > 0 && x + childWidth > width) {
                y += lineHeight + gap;
                x = 0;
                lineHeight = 0;
            }
            x += childWidth + gap;
            // Subtracting the gap drops the spacing that was just added after the last child.
            widest = Math.max(widest, x - gap);
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // Unspecified width: wrap contents. Bounded width: take it whole; the
        // wrapping is only needed for the height above.
        int desiredWidth = exactly ? MeasureSpec.getSize(widthMeasureSpec)
                : widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(desiredWidth,
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // This uses the same wrap test as onMeasure, against the laid-out width.
            if (x > 0 && x + childWidth > width) {
                y += lineHeight + gap;
                x = 0;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y,
                    getPaddingLeft() + x + childWidth, y + childHeight);
            x += childWidth + gap;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
