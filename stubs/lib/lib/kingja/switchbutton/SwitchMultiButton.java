// Stand-in for KingJA's SwitchButton library (lib.kingja.switchbutton), which no registry serves: a row of tabs, one selected.
package lib.kingja.switchbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs of which one is selected. Tapping a tab selects it and tells the listener its
 * position and text; setSelectedTab selects without telling.
 */
public class SwitchMultiButton extends LinearLayout {

    public interface OnSwitchListener {
        void onSwitch(int position, String tabText);
    }

    private static final int SELECTED = Color.parseColor("#10279E");
    private static final int UNSELECTED = Color.parseColor("#E8EAF6");

    private String[] texts = new String[0];
    private int selectedTab;
    private OnSwitchListener listener;

    public SwitchMultiButton(Context context) {
        super(context);
    }

    /**
     * The real library reads its own XML attributes, such as the tabs, the selected colour and
     * tab, and the text size. This stub reads none of them: tabs come only from setText, and the
     * colours are the fixed ones above.
     */
    public SwitchMultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchMultiButton setText(String... texts) {
        this.texts = texts;
        removeAllViews();
        for (int i = 0; i < texts.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(texts[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 16, 8, 16);
            tab.setOnClickListener(v -> {
                setSelectedTab(position);
                if (listener != null) listener.onSwitch(position, this.texts[position]);
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        paint();
        return this;
    }

    public SwitchMultiButton setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
        paint();
        return this;
    }

    public SwitchMultiButton setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
        return this;
    }

    private void paint() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == selectedTab;
            tab.setBackgroundColor(selected ? SELECTED : UNSELECTED);
            tab.setTextColor(selected ? Color.WHITE : Color.parseColor("#13182F"));
        }
    }
}
