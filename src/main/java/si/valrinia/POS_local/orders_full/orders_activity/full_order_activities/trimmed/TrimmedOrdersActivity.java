/*
 * Shows a reduced orders screen with the footer dock hidden and a pager holding a tables page and
 * an orders page. onCreate first checks the session and stops at once if SessionGuard redirected,
 * so no layout is set in that case. Tapping or double tapping a table stores its name, parsed as
 * an integer, as the current table. Long press and afterInitialize do nothing. A static flag makes
 * the short welcome wait appear only on the first render while the class stays loaded.
 */
package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.trimmed;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.SessionGuard;
import si.valrinia.POS_local.common.elements_fragment.ElementsGrid;
import si.valrinia.POS_local.common.elements_fragment.pojos.Table;
import si.valrinia.POS_local.common.elements_fragment.pojos.TableButton;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.orders_full.fragment.OrdersFragment;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.CustomViewPager;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.OrderTabSectionsPagerAdapter;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.TablesFragmentFactory;

public class TrimmedOrdersActivity  extends AppCompatActivity implements ElementsGrid.ElementsGridEvents {

    CustomViewPager mainViewPager;
    int currentPage = 0;
    boolean first_time_buildGUI = true;
    /**
     * Static, so it is shared by every instance of this activity and is not reset when the
     * activity is recreated.
     */
    public static boolean loaded;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(SessionGuard.redirectToEntryIfSessionMissing(this)) {
            return;
        }
        setContentView(R.layout.activity_full_orders);
        findViewById(R.id.footerDock).setVisibility(View.GONE);
        renderAllFragments();
    }

    @Override
    public void onClick(int rIndex,Table table, TableButton tb, int cIndex) {
        // The table name must be a decimal integer; any other name makes Integer.parseInt throw
        // NumberFormatException.
        GPersistentCurrentTable.Set(Integer.parseInt(table.getName()));
    }
    @Override
    public void onDoubleTap(int rIndex, Table table, TableButton tableButton, int cIndex){
        GPersistentCurrentTable.Set(Integer.parseInt(table.getName()));
    }
    @Override
    public void afterInitialize(int rIndex,Table table, TableButton tb, int cIndex) {

    }

    @Override
    public void onLongClick(int rIndex,Table table, TableButton tb, int cIndex) {

    }


    private void renderAllFragments(){
        ArrayList<Fragment> pages = new ArrayList<>();

        // The order of adding sets the pager indices: the tables page is index 0 and the orders
        // page is index 1.
        pages.add(new TablesFragmentFactory().prepareTablesFragment());

        pages.add(OrdersFragment.newInstance(true));
        OrderTabSectionsPagerAdapter _tabSectionPagerStateAdapter =
                new OrderTabSectionsPagerAdapter(getSupportFragmentManager(), pages);

        mainViewPager = findViewById(R.id.OrdersTab_ViewPager);
        mainViewPager.setAdapter(_tabSectionPagerStateAdapter);

        // Accessed through this but static, so after the first render no later instance shows the
        // welcome wait.
        if (!this.loaded) {
            this.loaded = true;
            ApplicationStatusDisplayer.fakeWait(this, "Dobrodošli...", 1000);
        }
    }
}
