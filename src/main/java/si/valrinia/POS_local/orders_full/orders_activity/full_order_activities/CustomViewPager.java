/*
 * Adds no behaviour to ViewPager. The constructor with an AttributeSet is the one used when the
 * pager is inflated from XML, and the other serves creation in code.
 */
package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The pager of the orders screens (declared in activity_full_orders). */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
