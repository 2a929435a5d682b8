/*
 * Its one method should run once during activity setup, after the pager has an adapter with pages,
 * because ViewPager ignores setCurrentItem without them. The method forwards page selections to a
 * FullOrdersActivity host and may jump to a starting page.
 */
package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.FullOrdersActivity;

/**
 * Keeps FullOrdersActivity told of page changes and, when it was opened from the orders screen
 * (extra "fromorders"), shows the page named by "destinationFragment" (default: items, 2).
 */
public class FragmentTransitionHandler {
    private final Activity activity;
    private final CustomViewPager pager;

    public FragmentTransitionHandler(Activity activity, CustomViewPager pager) {
        this.activity = activity;
        this.pager = pager;
    }

    public void onCreate_handlePossibleTransitionToOrdersActivity() {
        // Other host activities get no page listener, only the optional jump.
        if (activity instanceof FullOrdersActivity) {
            FullOrdersActivity host = (FullOrdersActivity) activity;
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    host.onPageSelected(position);
                }
            });
        }
        if (activity.getIntent().getBooleanExtra("fromorders", false)) {
            // Passing false switches off the scroll animation. When the target differs from the
            // current page, the listener added above is told of this jump as well.
            pager.setCurrentItem(activity.getIntent().getIntExtra("destinationFragment", 2), false);
        }
    }
}
