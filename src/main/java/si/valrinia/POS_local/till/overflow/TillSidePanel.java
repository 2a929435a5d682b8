/*
 * A full-size frame with a translucent black background holds a fixed-width white column of menu
 * lines, built once from TillOverflow.entries() when the panel is constructed. Its visibility is
 * its open state: show switches between VISIBLE and GONE, brings the panel to the front when
 * opening, and reports each change to the listener. A tap on a line closes the panel first and
 * then opens the entry against the current host. setHost replaces that host as the user moves
 * between pages.
 */
package si.valrinia.POS_local.till.overflow;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.valrinia.POS_local.till.TillHeader;

/**
 * The till's side menu: a panel at the start edge over a dimmed page. Closed, it is gone and
 * takes no touches; a tap on the dimmed part closes it.
 */
public class TillSidePanel extends FrameLayout {

    public interface OnOpenChanged {
        void onOpenChanged(boolean open);
    }

    private static final int INK = Color.parseColor("#13182F");

    /**
     * Optional; show skips the call while this is null.
     */
    private OnOpenChanged onOpenChanged;
    private final LinearLayout panel;

    /**
     * The host is read when a line is tapped, so a later setHost changes which page's window the
     * entries open from.
     */
    private TillOverflow.Host current;

    public TillSidePanel(Context context, TillOverflow.Host host) {
        super(context);
        this.current = host;
        // 0x66 alpha dims the page behind at about 40 % opacity.
        setBackgroundColor(0x66000000);
        setVisibility(GONE);
        // Taps that reach the frame itself, meaning the dimmed area, close the menu.
        setOnClickListener(v -> close());

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // Being clickable, the panel takes taps on its empty area, so they do not fall through to
        // the frame and close the menu.
        panel.setClickable(true);
        float density = context.getResources().getDisplayMetrics().density;
        for (TillOverflow.Entry entry : TillOverflow.entries()) {
            TextView line = new TextView(context);
            line.setText(entry.label);
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            line.setTextColor(INK);
            line.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Math.round(20 * density);
            line.setPadding(pad, 0, pad, 0);
            line.setMinHeight(Math.round(56 * density));
            line.setOnClickListener(v -> {
                // Closing first hides the menu before the entry's screen or action appears.
                close();
                entry.open(current);
            });
            panel.addView(line);
            View rule = new View(context);
            rule.setBackgroundColor(TillHeader.RULE);
            // A one-pixel rule follows every line, the last one included.
            panel.addView(rule, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // 280 dp wide, full height, at the start edge, which is the right edge in right-to-left
        // layouts.
        addView(panel, new LayoutParams(Math.round(280 * density), LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setHost(TillOverflow.Host host) {
        this.current = host;
    }

    public void setOnOpenChanged(OnOpenChanged listener) {
        this.onOpenChanged = listener;
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    public void toggle() {
        show(!isOpen());
    }

    public void close() {
        // A close while already closed does not notify the listener.
        if (isOpen()) show(false);
    }

    private void show(boolean open) {
        setVisibility(open ? VISIBLE : GONE);
        // Bringing the panel to the front keeps it above the frame's later-added siblings while it
        // is open.
        if (open) bringToFront();
        if (onOpenChanged != null) onOpenChanged.onOpenChanged(open);
    }
}
