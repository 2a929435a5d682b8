/*
 * Builds its screen in code: a list area filling the space above a row of two equal buttons.
 * onCreate sets up the views and the renderer, onResume fetches a fresh table cursor and draws,
 * and onSetItemComment writes through the cursor and redraws. The renderer owns the selection, and
 * its 1-based index is converted to the cursor's 0-based position.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.command_buttons.buttons.KomentarButton;
import si.valrinia.POS_local.command_buttons.buttons.SettingsButton;
import si.valrinia.POS_local.common.SessionGuard;
import si.valrinia.POS_local.orders_full.orders_activity.ol_renderers.newrenderer.NewOrderListRenderer;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/**
 * The order list of the current table with its command bar (comment, settings). The selected
 * line is 1-based.
 */
public class OrdersActivity extends AppCompatActivity {

    /**
     * Public, and replaced on every resume. It is null after a resume in which creating the cursor
     * or rendering threw.
     */
    public ITableCursor orderCursor;
    private NewOrderListRenderer renderer;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves renderer null, which onResume checks before doing anything.
        if (SessionGuard.redirectToEntryIfSessionMissing(this)) return;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new LinearLayout(this);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout commands = new LinearLayout(this);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        commands.addView(new KomentarButton(this, this), half);
        // Takes a copy of the params, so the two buttons do not share one LayoutParams object.
        commands.addView(new SettingsButton(this, this), new LinearLayout.LayoutParams(half));
        root.addView(commands);
        setContentView(root);
        renderer = new NewOrderListRenderer(this, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (renderer == null) return;
        try {
            orderCursor = GGlobals.tableCursorFactoryCreate();
            render();
        } catch (Exception ignored) {
            orderCursor = null;
        }
    }

    private void render() {
        renderer.renderOrderListTable(list, orderCursor, () -> { }, 0, 0);
    }

    public int getSelectedOrderIndex() {
        return renderer.getSelectedOrderIndex();
    }

    /** Puts the comment on the selected line. */
    public void onSetItemComment(String comment) {
        // Selected index 1 becomes cursor position 0. The list is then drawn again so that the
        // comment appears.
        orderCursor.setComment(getSelectedOrderIndex() - 1, comment);
        render();
    }

    public void resetActivity() {
        // recreate runs onCreate and onResume again, rebuilding the views and fetching a new
        // cursor.
        recreate();
    }
}
