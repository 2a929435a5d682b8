/*
 * Shows a modal dropdown of tables under an anchor view and reports the table index the operator
 * picks. The table indices, names, colours and occupancy come from TillTables. The four-argument
 * show builds the offered list, the popup, its styling and an adapter whose rows are drawn by row.
 * The three-argument show wraps the callback so that picking the current table is ignored. The
 * list view's divider and the scroll to the current table are set only after the popup is shown.
 */
package si.valrinia.POS_local.till.seznam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.till.TillHeader;
import si.valrinia.POS_local.till.TillTables;

/**
 * Dropdown for picking a table, anchored under a view: each row shows the table's colour dot, its
 * name, whether it is occupied, and a check mark on the current table.
 */
public final class TablePicker {

  public interface OnTablePicked {
    void onTablePicked(int tableIndex);
  }

  private static final int INK = Color.parseColor("#13182F");
  private static final int GREY = Color.parseColor("#8A8FA8");

  private TablePicker() {}

  /** Shows every table; picking the current one does nothing. */
  public static void show(View anchor, int currentIndex, OnTablePicked onPicked) {
    // Table indices start at 0, so passing -1 as exceptIndex leaves every table in the list.
    // Picking the current table still dismisses the popup, but the filter keeps the callback from
    // firing.
    show(anchor, currentIndex, -1, target -> {
      if (target != currentIndex) onPicked.onTablePicked(target);
    });
  }

  /** Shows every table except exceptIndex; the current one is checked. */
  public static void show(View anchor, int currentIndex, int exceptIndex, OnTablePicked onPicked) {
    Context context = anchor.getContext();
    // Occupancy is read once, when the popup opens. A table missing from the map counts as free,
    // because Boolean.TRUE.equals(null) is false.
    Map<Integer, Boolean> occupied = TillTables.occupancy();
    List<Integer> offered = new ArrayList<>();
    // Adapter positions map to table indices through this list. For example, with 5 tables and
    // exceptIndex 2 the list is [0,1,3,4], so position 2 is table 3.
    for (int i = 0; i < TillTables.count(); i++) if (i != exceptIndex) offered.add(i);

    final List<Integer> tables = offered;
    final int count = tables.size();
    ListPopupWindow popup = new ListPopupWindow(context);
    popup.setAnchorView(anchor);
    popup.setModal(true);
    popup.setWidth(dp(context, 260));
    int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    // If the 52dp rows would need more than three fifths of the screen, the height is fixed there
    // and the list scrolls. For example, at density 2 with 12 tables, 104px × 12 = 1248 exceeds
    // 1920 × 3/5 = 1152, so the height becomes 1152.
    if (dp(context, 52) * count > screenHeight * 3 / 5) popup.setHeight(screenHeight * 3 / 5);

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.WHITE);
    bg.setCornerRadius(dp(context, 6));
    bg.setStroke(dp(context, 1), TillHeader.RULE);
    popup.setBackgroundDrawable(bg);

    popup.setAdapter(new BaseAdapter() {
      @Override public int getCount() { return count; }
      @Override public Object getItem(int pos) { return tables.get(pos); }
      // The item id is the table index itself, not the list position.
      @Override public long getItemId(int pos) { return tables.get(pos); }
      @Override public View getView(int pos, View convert, ViewGroup parent) {
        int table = tables.get(pos);
        // A fresh row is built on every call and the recycled convert view is ignored.
        return row(context, table, table == currentIndex, Boolean.TRUE.equals(occupied.get(table)));
      }
    });

    popup.setOnItemClickListener((parent, view, pos, id) -> {
      // The popup is dismissed before the callback runs, so it is already closed whatever the
      // callback does.
      popup.dismiss();
      onPicked.onTablePicked(tables.get(pos));
    });
    // The list view exists only once show() has run, so the divider and the selection below must
    // come after this call.
    popup.show();

    // A hairline between rows.
    if (popup.getListView() != null) {
      popup.getListView().setDivider(new ColorDrawable(TillHeader.RULE));
      popup.getListView().setDividerHeight(1);
      // The int boxes to an Integer for the lookup. If the current table was excluded, indexOf
      // gives -1 and no selection is made.
      int position = tables.indexOf(currentIndex);
      if (position >= 0) popup.setSelection(position);
    }
  }

  /**
   * The row's 52dp minimum height is the same figure used to estimate the popup height. The name
   * has weight 1, so it takes the width left over after the state text and the 24dp check column.
   */
  private static View row(Context context, int tableIndex, boolean current, boolean occupied) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(context, 52));
    row.setPadding(dp(context, 12), 0, dp(context, 12), 0);

    View dot = new View(context);
    GradientDrawable dotShape = new GradientDrawable();
    dotShape.setShape(GradientDrawable.OVAL);
    dotShape.setColor(TillTables.color(tableIndex));
    dotShape.setStroke(dp(context, 1), TillHeader.RULE);
    dot.setBackground(dotShape);
    LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(context, 14), dp(context, 14));
    dotLp.setMargins(0, 0, dp(context, 12), 0);
    row.addView(dot, dotLp);

    TextView name = new TextView(context);
    name.setText(TillTables.label(tableIndex));
    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    name.setTextColor(INK);
    name.setMaxLines(1);
    name.setEllipsize(TextUtils.TruncateAt.END);
    if (current) name.setTypeface(null, android.graphics.Typeface.BOLD);
    row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    TextView state = new TextView(context);
    state.setText(occupied ? "zasedena" : "prazna");
    state.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    state.setTextColor(GREY);
    state.setPadding(dp(context, 8), 0, 0, 0);
    row.addView(state);

    TextView check = new TextView(context);
    check.setText(current ? "✓" : "");
    check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    check.setTextColor(INK);
    check.setTypeface(null, android.graphics.Typeface.BOLD);
    check.setGravity(Gravity.END);
    row.addView(check, new LinearLayout.LayoutParams(dp(context, 24), ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  private static int dp(Context context, int value) {
    // Converts dp to pixels. For example, 52dp at density 1.5 rounds to 78px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
