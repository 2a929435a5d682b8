package si.valrinia.POS_local.till;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;

import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.overflow.TillOverflow;

/**
 * A page of the till pager. {@link TillActivity} calls {@link #onTillDataChanged()} when the
 * order has changed since the page was last drawn; the page is also the side menu's host.
 */
public abstract class TillFragment extends Fragment implements TillOverflow.Host {

    /** Redraws the page from the current order. */
    public abstract void onTillDataChanged();

    /** The till window, or null while the page is detached. */
    protected TillActivity till() {
        return getActivity() instanceof TillActivity ? (TillActivity) getActivity() : null;
    }

    /** The current table's cursor, or null when it can't be opened (the failure is shown). */
    protected ITableCursor cursor() {
        TillActivity till = till();
        if (till == null) return null;
        try {
            return till.getCursor();
        } catch (Exception e) {
            till.showFailure("Naročila mize ni bilo mogoče odpreti.", e);
            return null;
        }
    }

    /** Adds one article to the current order and redraws. */
    protected boolean addArticle(String code) {
        TillActivity till = till();
        if (till == null) return false;
        try {
            TillOrder.add(till.getCursor(), code);
        } catch (Exception e) {
            till.showFailure("Artikla " + code + " ni bilo mogoče dodati.", e);
            return false;
        }
        till.refreshCurrentScreen();
        return true;
    }

    /**
     * Asks for the article's total quantity and sets it, adding the article when it is not on the
     * order yet; a quantity below the part already sent is refused.
     */
    protected void askQuantity(String code, String name) {
        ITableCursor cursor = cursor();
        if (cursor == null) return;
        Context context = requireContext();
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(Quantity.shown(TillOrder.quantityOf(cursor, code)));
        input.selectAll();
        LinearLayout box = new LinearLayout(context);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, 0, pad, 0);
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(context)
                .setTitle("Količina: " + name)
                .setView(box)
                .setPositiveButton("Potrdi", (d, w) -> {
                    BigDecimal target;
                    try {
                        target = Quantity.parse(input.getText().toString());
                    } catch (NumberFormatException e) {
                        till().showFailure("Količina ni število.", e);
                        return;
                    }
                    if (target.compareTo(TillOrder.lowestQuantityOf(cursor, code)) < 0) {
                        SentLines.sayLineLocked(context);
                        return;
                    }
                    if (TillOrder.lastLineIndexOf(cursor, code) == -1 && target.signum() > 0 && !addArticle(code)) return;
                    TillOrder.setQuantity(cursor, code, target);
                    if (till() != null) till().refreshCurrentScreen();
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }
}
