/*
 * Builds the order screen for the current table: a bar with table and buyer buttons, the list of
 * lines, the total and a row of action buttons. onTillDataChanged rebuilds the action row from the
 * settings, relabels the bar, re-reads the lines from the cursor and sums them. Line edits go
 * through cursor() and end with till().refreshCurrentScreen(). The finishing actions go through
 * run, which builds an operation with FinishingProcedureFactory and executes it. Send only
 * refreshes afterwards, while save and invoice end in closeTable, which empties the table.
 */
package si.valrinia.POS_local.till.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.command_buttons.buttons.KomentarButton;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.order_finishing.FinishingProcedureFactory;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_finishing.NarociloSendSettings;
import si.valrinia.POS_local.order_finishing.NarociloSent;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;
import si.valrinia.POS_local.till.Quantity;
import si.valrinia.POS_local.till.TillFragment;
import si.valrinia.POS_local.till.TillHeader;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillSettings;
import si.valrinia.POS_local.till.TillTables;
import si.valrinia.POS_local.till.seznam.SeznamLine;
import si.valrinia.POS_local.till.seznam.TablePicker;

/**
 * The open order of the current table: its lines, the total, the table and buyer, and the
 * buttons that send, save, export or invoice it. A tap on a line changes its quantity, comment,
 * price or discount.
 */
public class SeznamFragment extends TillFragment {

    /**
     * INK is the colour of names and amounts; GREY is for detail and comment lines.
     */
    private static final int INK = Color.parseColor("#13182F");
    private static final int GREY = Color.parseColor("#8A8FA8");

    private TillHeader header;
    private TextView table;
    private TextView buyer;
    private TextView total;
    private ListView list;
    private LinearLayout actions;
    /**
     * Backing list of the Lines adapter, cleared and refilled on each refresh; list click
     * positions index into it.
     */
    private final List<SeznamLine> lines = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        header = new TillHeader(context, this, "Seznam");
        root.addView(header);

        LinearLayout bar = new LinearLayout(context);
        table = button("");
        // The picker opens from the tapped view with the current table, and the picked table goes
        // to till().switchTable.
        table.setOnClickListener(v -> TablePicker.show(v, GPersistentCurrentTable.Get(), t -> till().switchTable(t)));
        buyer = button("");
        // The result goes to TillActivity.onActivityResult, so the Activity starts the list.
        buyer.setOnClickListener(v -> requireActivity().startActivityForResult(
                new Intent(requireActivity(), BuyersActivity.class), BuyersActivity.EXTRA_RESULT_CODE));
        // Equal weights with zero width split the bar evenly between the table and buyer buttons.
        bar.addView(table, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(buyer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar);

        list = new ListView(context);
        list.setAdapter(new Lines());
        list.setOnItemClickListener((p, v, position, id) -> lineActions(lines.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        total = new TextView(context);
        total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        total.setTextColor(INK);
        total.setGravity(Gravity.END);
        total.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.addView(total);

        actions = new LinearLayout(context);
        root.addView(actions);
        // The first fill runs here; earlier calls return at the null check on list.
        onTillDataChanged();
        return root;
    }

    @Override
    public void onTillDataChanged() {
        // list is null until onCreateView has run, and the other views are set up just before it.
        if (list == null) return;
        header.refresh();
        // The row follows the settings, which may have changed while the till was away.
        actions.removeAllViews();
        // Pošlji appears only when the send settings show it.
        if (NarociloSendSettings.buttonShown()) addAction(actions, "Pošlji", this::send);
        // Ločitev appears only when the stored showLocitev value is exactly "DA".
        if (GPersistentString.Get("showLocitev").equals("DA")) addAction(actions, "Ločitev", this::separate);
        // A fiscalizing product offers only Račun; otherwise Shrani and Izvozi are offered.
        if (Product.fiscalizes()) {
            addAction(actions, "Račun", this::invoice);
        } else {
            // With automatic export on, Shrani saves and exports as Izvozi does.
            addAction(actions, "Shrani", () -> save(GPersistentString.Get("autoexport").equals("DA")));
            addAction(actions, "Izvozi", () -> save(true));
        }
        table.setText("Miza: " + TillTables.label(GPersistentCurrentTable.Get()));
        // A null or empty buyer name shows as "ni izbran".
        buyer.setText(GGlobals.buyerName == null || GGlobals.buyerName.isEmpty() ? "Kupec: ni izbran" : "Kupec: " + GGlobals.buyerName);
        ITableCursor cursor = cursor();
        lines.clear();
        lines.addAll(SeznamLine.read(cursor));
        BigDecimal sum = BigDecimal.ZERO;
        // Separation rows are left out: lines of 2.50 and 3.00 with a separation between them
        // total 5.50.
        for (SeznamLine line : lines) if (!line.separation) sum = sum.add(line.discountedTotal());
        BigDecimal saved = TillOrder.savings(cursor);
        // The savings line is added only when the savings are positive.
        total.setText("Skupaj: " + money(sum) + (saved.signum() > 0 ? "\nPrihranek: " + money(saved) : ""));
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    private void lineActions(SeznamLine line) {
        // Separation rows open no menu.
        if (line.separation) return;
        List<String> items = new ArrayList<>(Arrays.asList("Količina", "Komentar", "Odstrani"));
        // Cena and Popust are added only with the matching permission, after the three fixed
        // items, so the tapped index maps back through items.
        if (Permissions.allows(Permission.CENA)) items.add("Cena");
        if (Permissions.allows(Permission.POPUST)) items.add("Popust");
        new AlertDialog.Builder(requireContext())
                .setTitle(line.name)
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    String item = items.get(which);
                    // The final else is reached only by Popust, the one item left. Cena and Popust
                    // write to the line's index through the cursor.
                    if (item.equals("Količina")) askQuantity(line.code, line.name);
                    else if (item.equals("Komentar")) askComment(line);
                    else if (item.equals("Odstrani")) remove(line);
                    else if (item.equals("Cena")) askNumber("Cena", line.unitPrice, (cursor, v) -> cursor.setPrice(line.index, v));
                    else askNumber("Popust", BigDecimal.valueOf(line.discountPercent), (cursor, v) -> cursor.setDiscount(line.index, v));
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /** Asks for the line's comment: a stored preset or typed text. */
    private void askComment(SeznamLine line) {
        EditText input = new EditText(requireContext());
        input.setText(line.comment);
        // The presets are reloaded each time the dialog opens.
        String[] presets = KomentarButton.loadPresetComments().toArray(new String[0]);
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Komentar: " + line.name)
                .setView(input)
                .setPositiveButton("Potrdi", (d, w) -> setComment(line, input.getText().toString().trim()))
                .setNegativeButton("Prekliči", null);
        // Tapping a preset sets it at once, ignoring any typed text.
        if (presets.length > 0) dialog.setItems(presets, (d, which) -> setComment(line, presets[which]));
        dialog.show();
    }

    private void setComment(SeznamLine line, String comment) {
        ITableCursor cursor = cursor();
        // Without a cursor, the comment is dropped.
        if (cursor == null) return;
        cursor.setComment(line.index, comment);
        till().refreshCurrentScreen();
    }

    /** Asks for the line's price or discount and stores it on the line. */
    private void askNumber(String what, BigDecimal shown, BiConsumer<ITableCursor, String> set) {
        EditText input = new EditText(requireContext());
        // A number keyboard that allows decimals.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(Quantity.shown(shown));
        new AlertDialog.Builder(requireContext())
                .setTitle(what)
                .setView(input)
                .setPositiveButton("Potrdi", (d, w) -> {
                    ITableCursor cursor = cursor();
                    if (cursor == null) return;
                    try {
                        // The text is parsed with Quantity.parse and turned into its stored form
                        // before the setter sees it. Only NumberFormatException is caught; it is
                        // reported and the screen is not refreshed.
                        set.accept(cursor, Quantity.stored(Quantity.parse(input.getText().toString())));
                    } catch (NumberFormatException e) {
                        till().showFailure(what + " ni število.", e);
                        return;
                    }
                    till().refreshCurrentScreen();
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /** Adds a separation row to the open order. */
    private void separate() {
        ITableCursor cursor = cursor();
        if (cursor == null) return;
        // The separation row is appended to the end of the order list.
        cursor.addArticleOnOrderList(Row.createSeparation());
        till().refreshCurrentScreen();
    }

    /** Removes the article's last line; a line already sent stays. */
    private void remove(SeznamLine line) {
        ITableCursor cursor = cursor();
        if (cursor == null) return;
        // When removing would touch a line already sent, the user is told the line is locked and
        // nothing is removed.
        if (TillOrder.removeLastTouchesSent(cursor, line.code)) {
            SentLines.sayLineLocked(requireContext());
            return;
        }
        // Removes the last line with this code, which need not be the tapped line when the article
        // appears more than once.
        TillOrder.removeLast(cursor, line.code);
        till().refreshCurrentScreen();
    }

    private void send() {
        // Sending leaves the order in place and only refreshes the screen when done.
        run(cursor -> new FinishingProcedureFactory().narociloSendFlow(requireActivity(), cursor,
                () -> till().refreshCurrentScreen(), false));
    }

    private void save(boolean export) {
        // The export flag is passed through, and closeTable empties the table once the flow
        // completes.
        run(cursor -> new FinishingProcedureFactory().regularSaveClickFinishingFlow(requireActivity(), cursor,
                () -> closeTable(cursor), export));
    }

    private void invoice() {
        // The stored createInvoice value is passed to the fiscal flow, and the table is closed
        // when it completes.
        run(cursor -> new FinishingProcedureFactory().fiscalOrderFinishFlow(requireActivity(), cursor,
                order -> closeTable(cursor), GPersistentFursData.Get("createInvoice")));
    }

    /**
     * Lets factory calls that throw checked exceptions be passed as lambdas to run.
     */
    private interface Flow {
        IFinishingOperation build(ITableCursor cursor) throws Exception;
    }

    /**
     * Does nothing without a cursor; any exception while building or executing the flow is shown
     * as one failure message.
     */
    private void run(Flow flow) {
        ITableCursor cursor = cursor();
        if (cursor == null) return;
        try {
            flow.build(cursor).Execute(new HashMap<>(), null);
        } catch (Exception e) {
            till().showFailure("Naročila ni bilo mogoče zaključiti.", e);
        }
    }

    /** After a save or an invoice the table starts empty, with no buyer and nothing sent. */
    private void closeTable(ITableCursor cursor) {
        // The buyer is cleared, then the order list, then flushed, and the sent state for this
        // table index is forgotten; till() is checked before the refresh.
        GGlobals.SetBuyerNull(cursor);
        cursor.clearOrderList();
        cursor.flush();
        NarociloSent.forget(cursor.getTableIndex());
        if (till() != null) till().refreshCurrentScreen();
    }

    private TextView button(String text) {
        TextView view = new TextView(requireContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(INK);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        view.setBackgroundColor(Color.parseColor("#E8EBFD"));
        return view;
    }

    private void addAction(LinearLayout actions, String label, Runnable action) {
        TextView view = button(label);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(GGlobals.BLUE);
        view.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(56), 1f);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        actions.addView(view, lp);
    }

    /**
     * Rounds half up to two decimals with a comma separator: 3.455 becomes "3,455" rounded to
     * "3,46 €". toPlainString keeps exponent notation out.
     */
    private static String money(BigDecimal value) {
        return value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }

    /**
     * Converts dp to pixels with rounding: at density 2.0, dp(12) is 24 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a fresh row on every call instead of reusing convertView.
     */
    private final class Lines extends BaseAdapter {
        @Override public int getCount() { return lines.size(); }
        @Override public Object getItem(int position) { return lines.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SeznamLine line = lines.get(position);
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            // A separation line is drawn as a bar at least 4 dp high in the header's rule colour,
            // with no text.
            if (line.separation) {
                row.setBackgroundColor(TillHeader.RULE);
                row.setMinimumHeight(dp(4));
                return row;
            }
            LinearLayout top = new LinearLayout(context);
            TextView name = text(context, line.name, 17, INK);
            top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            top.addView(text(context, money(line.discountedTotal()), 17, INK));
            row.addView(top);
            StringBuilder detail = new StringBuilder();
            // The detail line is built in order from those parts the settings enable: the quantity
            // followed by its unit, or × when the unit is empty; the unit price; the discount, but
            // only when the line has one; and the price list name when it is not empty.
            if (TillSettings.showKolicina()) detail.append(Quantity.shown(line.quantity)).append(line.unit.isEmpty() ? " ×" : " " + line.unit);
            if (TillSettings.showCena()) detail.append(detail.length() > 0 ? " " : "").append(money(line.unitPrice));
            if (TillSettings.showPopust() && line.hasDiscount()) detail.append("  −").append(line.discountPercent).append(" %");
            if (!line.priceListName.isEmpty()) detail.append("  ").append(line.priceListName);
            row.addView(text(context, detail.toString(), 14, GREY));
            // The comment gets its own grey line when enabled and present.
            if (TillSettings.showKomentar() && line.hasComment()) row.addView(text(context, line.comment, 14, GREY));
            return row;
        }
    }

    private static TextView text(Context context, String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }
}
