package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the orders screens, in the given order. Pages are tagged
 * "android:switcher:&lt;pager id&gt;:&lt;position&gt;", which FullOrdersActivity looks them up by.
 */
public class OrderTabSectionsPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    public OrderTabSectionsPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
