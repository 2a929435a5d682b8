/*
 * Fragment that shows a title, a scrollable ElementsGrid of tables and an optional order status
 * footer. All setup values travel in the arguments Bundle: newInstance writes them, onCreate reads
 * them back, and setNewData and updateColors write updates into the same Bundle. onCreateView
 * looks up the container views and calls rerender, so later rerender calls rely on those views
 * already existing. The fragment is the grid's event listener. It forwards each event to the
 * hosting context, which onAttach requires to implement ElementsGridEvents, and after click-type
 * events it records the selected index and rebuilds the footer.
 */
package si.valrinia.POS_local.common.elements_fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.elements_fragment.pojos.ColorCombination;
import si.valrinia.POS_local.common.elements_fragment.pojos.HashMapParcel;
import si.valrinia.POS_local.common.elements_fragment.pojos.Table;
import si.valrinia.POS_local.common.elements_fragment.pojos.TableButton;
import si.valrinia.POS_local.orders_full.fiscalization.FiscalizationActivity;
import si.valrinia.POS_local.orders_full.layouts.OrderStatusBar;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.FullOrdersActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

public class TablesFragment extends Fragment implements ElementsGrid.ElementsGridEvents {
    ScrollView scrollView;

    LinearLayout footerLayout;
    LinearLayout dock;
    LinearLayout titleLayout;

    ArrayList<Table> data;
    int currentSelectedElementIndex;
    int instanceId;
    boolean appendFooter;
    String title;
    ElementsGrid.ElementsGridEvents callback;
    HashMap<Integer, ColorCombination> colors;
    boolean renderLastButton;
    String lastButtonText;
    int fontSize;
    String emptyText;

    /**
     * Passes an empty emptyText, which turns off the empty-list message in rerenderScrollView.
     */
    public static TablesFragment newInstance(ArrayList<Table> data, int instanceId, String title, HashMap<Integer, ColorCombination> colors, int currentSelectedIdx, boolean appendFooter, int fontSize, boolean renderLastButton, String lastButtonText) {
        return newInstance(data, instanceId, title, colors, currentSelectedIdx, appendFooter, fontSize, renderLastButton, lastButtonText, "");
    }

    /**
     * The colors map is wrapped in HashMapParcel so it can be stored as a Parcelable. onCreate
     * unwraps it again.
     */
    public static TablesFragment newInstance(ArrayList<Table> data, int instanceId, String title, HashMap<Integer, ColorCombination> colors, int currentSelectedIdx, boolean appendFooter, int fontSize, boolean renderLastButton, String lastButtonText, String emptyText) {

        TablesFragment fragment = new TablesFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("data", data);
        args.putInt("instanceId", instanceId);
        args.putString("title", title);
        args.putParcelable("colors", new HashMapParcel<>(colors));
        args.putInt("selectedIdx", currentSelectedIdx);
        args.putBoolean("appendFooter", appendFooter);
        args.putInt("fontSize", fontSize);
        args.putBoolean("renderLastButton", renderLastButton);
        args.putString("lastButtonText", lastButtonText);
        args.putString("emptyText", emptyText);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writing into the existing Bundle means that if the fragment is recreated, it starts from the
     * latest data and title rather than the original ones. The rerender call needs onCreateView to
     * have run first.
     */
    public void setNewData(ArrayList<Table> data, String title) {
        Bundle args = getArguments();

        args.putParcelableArrayList("data", data);
        args.putString("title", title);
        setArguments(args);



        this.data = data;
        this.title = title;
        rerender();
    }

    /**
     * Stores the new colors in the arguments and in the field, then redraws the title, the grid
     * and the footer.
     */
    public void updateColors(HashMap<Integer, ColorCombination> colorComb) {
        Bundle args = getArguments();

        args.putParcelable("colors", new HashMapParcel<>(colorComb));


        setArguments(args);
        this.colors = colorComb;
        rerender();
    }


    @Override
    public void onClick(int instance, Table table, TableButton tb, int selected) {
        callback.onClick(instance, table, tb, selected);
        currentSelectedElementIndex = selected;
        rerenderFooter();
    }

    @Override
    public void onDoubleTap(int instance, Table table, TableButton tb, int selected) {
        callback.onDoubleTap(instance, table, tb, selected);

        currentSelectedElementIndex = selected;
        rerenderFooter();
    }

    @Override
    public void onLongClick(int instance, Table table, TableButton tb, int selected) {
        callback.onLongClick(instance, table, tb, selected);
        currentSelectedElementIndex = selected;
        rerenderFooter();
    }

    /**
     * Only forwarded. Setup callbacks do not change the selection or the footer.
     */
    @Override
    public void afterInitialize(int instance, Table table, TableButton tb, int selected) {
        callback.afterInitialize(instance, table, tb, selected);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (ElementsGrid.ElementsGridEvents) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MyCallback");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            data = getArguments().getParcelableArrayList("data");
            instanceId = getArguments().getInt("instanceId");
            currentSelectedElementIndex = getArguments().getInt("selectedIdx");
            HashMapParcel<Integer, ColorCombination> hashMapParcel = getArguments().getParcelable("colors");
            appendFooter = getArguments().getBoolean("appendFooter");
            colors = hashMapParcel.getHashMap();
            fontSize = getArguments().getInt("fontSize");
            renderLastButton = getArguments().getBoolean("renderLastButton");
            lastButtonText = getArguments().getString("lastButtonText");
            emptyText = getArguments().getString("emptyText");
        }
    }


    @Override
    public View onCreateView  (LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_first, container, false);
        dock = v.findViewById(R.id.tableFragmentRoot);
        scrollView = v.findViewById(R.id.OrdersTab_Tables_ScrollView);
        titleLayout = v.findViewById(R.id.title);

        rerender();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("RESUMED!!!", "HELLO");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Order of redraw: title first, then grid, then footer. The footer goes last because it is
     * appended to the end of the dock.
     */
    void rerender(){
        rerenderTitle();
        rerenderScrollView();
        rerenderFooter();
    }

    /**
     * Removes any previous footer before adding a new one, so repeated clicks do not stack status
     * bars. A failed removal, for example before any footer exists, is ignored.
     */
    private void rerenderFooter() {
        if (appendFooter) {
            try {
                dock.removeViewInLayout(footerLayout);
            } catch (Exception ignored){}

            try {
                // A table cursor is supplied only when the host is FullOrdersActivity. If that
                // call throws, the status bar is built with a null cursor.
                ITableCursor cursor = null;
                if (getContext() instanceof FullOrdersActivity) {
                    try {
                        cursor = ((FullOrdersActivity) getContext()).provideCurrentTableCursor();
                    } catch (Exception ignored) {
                        cursor = null;
                    }
                }

                footerLayout = new OrderStatusBar().create(getContext(), 150, cursor);

                dock.addView(footerLayout);
            } catch (Exception ignored) {
                Log.d("Problem", "problemovic");
            }
        }
    }

    /**
     * Converts sp to pixels using the font scale and rounds to the nearest pixel. For example, 24
     * sp at scaledDensity 2.625 gives 63.0 + 0.5, which truncates to 63 px.
     */
    private int spToPx(float sp) {
        return (int) (sp * getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Clears and rebuilds the title view every time, so its text always matches the current title
     * field.
     */
    private void rerenderTitle() {
        titleLayout.removeAllViews();

        TextView titleText = new TextView(getContext());
        titleText.setText(title);
        titleText.setTypeface(Typeface.create("inter", Typeface.BOLD));
        titleText.setTextColor(Color.parseColor("#13182F"));
        titleText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(16);
        titleLayout.addView(titleText);
    }

    void rerenderScrollView() {
        // A ScrollView accepts only one direct child, so the old grid or empty message has to be
        // removed before a new one is added.
        scrollView.removeAllViews();

        // The message replaces the grid only when the list is null or empty and an empty text was
        // supplied. With an empty list and no text, the grid is still built and shows one empty
        // row.
        if ((data == null || data.isEmpty()) && emptyText != null && !emptyText.isEmpty()) {
            scrollView.addView(emptyView());
            return;
        }

        // Landscape uses 7 columns and portrait uses 3. Together with the screen width this sets
        // the cell size, for example 1080/3 = 360 px in portrait.
        final int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 7 : 3;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // A new grid is built for each redraw, and this fragment is passed as its event listener.
        ElementsGrid root = new ElementsGrid(getContext(), instanceId, this, this.data, columns, width, fontSize, renderLastButton, lastButtonText);
        root.render();
        scrollView.addView(root);
    }

    private TextView emptyView() {
        TextView message = new TextView(getContext());
        message.setText(emptyText);
        message.setTextColor(Color.parseColor("#6B7280"));
        message.setGravity(Gravity.CENTER);
        message.setTextSize(16);
        int padding = spToPx(24);
        message.setPadding(padding, spToPx(32), padding, spToPx(32));
        return message;
    }

    /**
     * Shows a cancellable dialog whose list holds a single entry. Tapping it opens
     * FiscalizationActivity.
     */
    public void openProgressDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        int dialogLayout = R.layout.alert_dialog_options;
        View dialogView = inflater.inflate(dialogLayout, null);

        ListView listViewNavigation = (ListView) dialogView.findViewById(R.id.list_view_navigation);
        listViewNavigation.setAdapter(new NavigationListAdapter(new String[]{"Fiskalizacija"}, getContext()));

        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(true);

        alertDialog.show();
    }

    /**
     * Minimal list adapter backed by a string array. The item id is simply the position.
     */
    private class NavigationListAdapter extends BaseAdapter {

        String[] items;
        Context ctx;

        public NavigationListAdapter(String[] items, Context ctx) {
            this.items = items;
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is created on every call and convertView is not reused. Every row
            // starts FiscalizationActivity, whatever its position.
            TextView tv = new TextView(ctx);
            tv.setText(this.items[position]);
            tv.setPadding(10, 10, 10, 10);
            tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            tv.setTextSize(20);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), FiscalizationActivity.class);
                    startActivity(intent);
                }
            });
            return tv;
        }
    }
}
