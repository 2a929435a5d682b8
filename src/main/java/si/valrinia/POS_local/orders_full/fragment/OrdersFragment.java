/*
 * Builds its view in code: a vertical layout with a status holder sized to its content, above a
 * list holder that fills the remaining space. onCreateView only creates the empty holders and the
 * renderer. onResume picks the table cursor from FullOrdersActivity when that is the host and from
 * GGlobals otherwise, then refills the status holder and has the renderer draw into the list
 * holder. The trimmed flag travels in the arguments bundle, so it survives the fragment being
 * recreated.
 */
package si.valrinia.POS_local.orders_full.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.orders_full.layouts.OrderStatusBar;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.FullOrdersActivity;
import si.valrinia.POS_local.orders_full.orders_activity.ol_renderers.newrenderer.NewOrderListRenderer;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/**
 * The order page: the current table's lines, with the order status bar above them unless trimmed.
 * It is drawn again each time the page comes to the front.
 */
public class OrdersFragment extends Fragment {
    private static final String ARG_TRIMMED = "trimmed";

    private LinearLayout statusHolder;
    private LinearLayout listHolder;
    private NewOrderListRenderer renderer;

    /**
     * Use this factory rather than the bare constructor. A fragment built with new alone has no
     * arguments, which onResume reads as not trimmed.
     */
    public static OrdersFragment newInstance(boolean trimmed) {
        OrdersFragment fragment = new OrdersFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_TRIMMED, trimmed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        statusHolder = new LinearLayout(inflater.getContext());
        root.addView(statusHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listHolder = new LinearLayout(inflater.getContext());
        // A height of 0 with weight 1 makes the list take all the space left after the status bar.
        root.addView(listHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Created once per view and reused on every resume.
        renderer = new NewOrderListRenderer(inflater.getContext(), null, null);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ITableCursor cursor = getActivity() instanceof FullOrdersActivity
                    ? ((FullOrdersActivity) getActivity()).provideCurrentTableCursor()
                    : GGlobals.tableCursorFactoryCreate();
            // A missing bundle or a missing key both count as not trimmed.
            boolean trimmed = getArguments() != null && getArguments().getBoolean(ARG_TRIMMED);
            // Cleared first so that repeated resumes do not stack a second status bar.
            statusHolder.removeAllViews();
            if (!trimmed) statusHolder.addView(new OrderStatusBar().create(getContext(), 150, cursor));
            renderer.renderOrderListTable(listHolder, cursor, () -> { }, 0, 0);
        } catch (Exception ignored) {
            // no table is open: the page stays empty
        }
    }
}
