package si.valrinia.POS_local.orders_full.orders_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.command_buttons.buttons.KomentarButton;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.CustomViewPager;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.FullOrdersActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillFixture;

/** The older orders screens: the order list with its command bar, and the paged orders screen. */
@RunWith(RobolectricTestRunner.class)
public class LegacyOrdersTest {

    @Before
    public void order() throws Exception {
        TillFixture.logIn(true);
        GPersistentCurrentTable.Set(2);
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(2);
        cursor.clearOrderList();
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830201"));
        cursor.flush();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    @Test
    public void presetCommentGoesOnTheSelectedLine() {
        GPersistentString.Set("PRESET_COMMENTS_LIST", "[\"Brez smetane\"]");
        OrdersActivity activity = Robolectric.buildActivity(OrdersActivity.class).setup().visible().get();
        ListView list = all(activity.getWindow().getDecorView(), ListView.class).get(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(1).performClick();
        assertEquals(2, activity.getSelectedOrderIndex());

        all(activity.getWindow().getDecorView(), KomentarButton.class).get(0).performClick();
        idle();
        for (Button b : all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class))
            if (b.getText().toString().equals("Brez smetane")) b.performClick();
        idle();

        assertEquals("Brez smetane", OrderListHelper.GetValue_ByColumnName(activity.orderCursor.getOrderList().get(1), activity.orderCursor.getHeaderRow(), "Komentar"));
        assertEquals("", OrderListHelper.GetValue_ByColumnName(activity.orderCursor.getOrderList().get(0), activity.orderCursor.getHeaderRow(), "Komentar"));
    }

    @Test
    public void orderButtonOfTheFooterPassesThroughToTheOrderPage() {
        FullOrdersActivity activity = Robolectric.buildActivity(FullOrdersActivity.class).setup().visible().get();
        idle();
        CustomViewPager pager = activity.findViewById(R.id.OrdersTab_ViewPager);
        for (Button b : all(activity.findViewById(R.id.footerDock), Button.class))
            if (b.getText().toString().equals("Naročilo")) b.performClick();
        idle();
        assertEquals(4, pager.getCurrentItem());
    }
}
