/*
 * Draws a vertical list of cards from the subclass's CardItem list and routes taps back to the
 * items' callbacks. rebuild clears the list and the shared shown list, then walks cards(): GROUP
 * items become bold headings followed by their children, and every other item gets a Shown that
 * builds its views and listeners. refresh then pushes each item's current values into those views.
 * Toggles, choice dialogs and slider releases write through the item's callbacks and call refresh,
 * so every card re-reads its state after any change.
 */
package si.valrinia.POS_local.common.cards;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.ScreenHeader;

/**
 * A screen of cards under the shared header: the subclass names the screen
 * and lists its cards, this class draws them and keeps them current.
 *
 * <p>{@link #refresh()} reads every callback of the cards again;
 * {@link #rebuild()} asks the subclass for the cards again, for when the set
 * of cards changes.</p>
 */
public abstract class CardMenuActivity extends AppCompatActivity {

    /**
     * Card fill and 1-pixel border colour; WHITE is also the text colour of the badge.
     */
    private static final int WHITE = Color.parseColor("#FFFFFF");
    private static final int STROKE = Color.parseColor("#D1D7FA");

    /** Every card on screen, with the views that show it. */
    private final List<Shown> shown = new ArrayList<>();

    /**
     * Read at creation and again on every refresh, so the title may follow changing state.
     */
    protected abstract String screenTitle();

    /**
     * Called on every rebuild; a GROUP item's children are added by recursion, so groups may nest.
     */
    protected abstract List<CardItem> cards();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply card_menu_list and the header title view, or rebuild and refresh
        // silently do nothing.
        setContentView(R.layout.activity_card_menu);
        ScreenHeader.bind(this, screenTitle());
        // On first start refresh runs twice, once here and once in onResume.
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen opened from here may have changed what the cards show.
        refresh();
    }

    /** Draws the cards anew, asking the subclass which cards there are. */
    public void rebuild() {
        LinearLayout list = findViewById(R.id.card_menu_list);
        if (list == null) {
            return;
        }
        // Clearing both keeps shown in step with the views on screen, so refresh never updates
        // detached cards.
        list.removeAllViews();
        shown.clear();
        for (CardItem item : cards()) {
            add(list, item);
        }
        // A new Shown has empty texts and an unset switch until update fills them.
        refresh();
    }

    /** Reads the title and every card's state again, keeping the cards as they are. */
    public void refresh() {
        TextView title = findViewById(R.id.screen_header_title);
        // Returns before updating any card, not only the title.
        if (title == null) {
            return;
        }
        title.setText(screenTitle());
        for (Shown card : shown) {
            card.update();
        }
    }

    private void add(LinearLayout list, CardItem item) {
        // A group's heading is not put in shown, so its text only changes on rebuild.
        if (item.kind == CardItem.Kind.GROUP) {
            TextView heading = text(15, ContextCompat.getColor(this, R.color.tina_blue));
            heading.setTypeface(null, Typeface.BOLD);
            heading.setText(item.title);
            heading.setPadding(dp(20), dp(18), dp(20), dp(6));
            list.addView(heading);
            for (CardItem child : item.getChildren()) {
                add(list, child);
            }
            return;
        }
        Shown card = new Shown(item);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Compact cards get 1dp above and below instead of 3dp, so the gap between two cards is
        // 2dp instead of 6dp.
        params.setMargins(dp(12), dp(item.compact ? 1 : 3), dp(12), dp(item.compact ? 1 : 3));
        list.addView(card.view, params);
        shown.add(card);
    }

    /**
     * Only reached for enabled cards. A toggle is sent the opposite of its read state (reads true,
     * onSwitched gets false), then refresh shows whatever the callback stored. A slider ignores
     * taps because its SeekBar handles input; any other kind runs onTap if it has one.
     */
    private void tap(CardItem item) {
        switch (item.kind) {
            case TOGGLE:
                item.onSwitched.switched(!item.switched.read());
                refresh();
                break;
            case CHOICE:
                choose(item);
                break;
            case SLIDER:
                break;
            default:
                if (item.onTap != null) {
                    item.onTap.run();
                }
        }
    }

    /**
     * The dialog preselects the item's current selection; picking an entry closes it, passes the
     * picked index to onChosen and refreshes. The negative button only closes the dialog, with no
     * callback.
     */
    private void choose(final CardItem item) {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setSingleChoiceItems(item.labels, item.selection.read(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                item.onChosen.chosen(which);
                                refresh();
                            }
                        })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /**
     * The size is in sp.
     */
    private TextView text(float sp, int colour) {
        TextView view = new TextView(this);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(colour);
        return view;
    }

    /**
     * The cast truncates: at density 1.5, dp(3) is 4.5 pixels and becomes 4.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** The views of one card and how they follow its callbacks. */
    private final class Shown {
        final CardItem item;
        final LinearLayout view;
        final TextView subtitle;
        final TextView flag;
        final TextView right;
        /**
         * toggle, slider and sliderText stay null unless the card's kind needs them; update checks
         * for null.
         */
        Switch toggle;
        SeekBar slider;
        TextView sliderText;

        Shown(final CardItem item) {
            this.item = item;
            int muted = ContextCompat.getColor(CardMenuActivity.this, R.color.tina_middlegrey);
            int ink = ContextCompat.getColor(CardMenuActivity.this, R.color.tina_washedblack);

            view = new LinearLayout(CardMenuActivity.this);
            view.setOrientation(LinearLayout.VERTICAL);
            int vertical = dp(item.compact ? 8 : 14);
            view.setPadding(dp(16), vertical, dp(16), vertical);
            GradientDrawable background = new GradientDrawable();
            background.setColor(WHITE);
            // The stroke width is 1 pixel, not 1dp.
            background.setStroke(1, STROKE);
            background.setCornerRadius(dp(8));
            view.setBackground(background);

            LinearLayout line = new LinearLayout(CardMenuActivity.this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            view.addView(line);

            LinearLayout texts = new LinearLayout(CardMenuActivity.this);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 gives the texts whatever width the value and the switch or
            // chevron leave.
            line.addView(texts, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            LinearLayout titleLine = new LinearLayout(CardMenuActivity.this);
            titleLine.setOrientation(LinearLayout.HORIZONTAL);
            titleLine.setGravity(Gravity.CENTER_VERTICAL);
            texts.addView(titleLine);
            TextView title = text(item.compact ? 15 : 17, ink);
            title.setText(item.title);
            titleLine.addView(title);
            // A rounded grey badge next to the title; update hides it while its text is empty.
            flag = text(12, WHITE);
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(muted);
            badge.setCornerRadius(dp(4));
            flag.setBackground(badge);
            flag.setPadding(dp(6), dp(1), dp(6), dp(1));
            LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            flagParams.setMargins(dp(8), 0, 0, 0);
            titleLine.addView(flag, flagParams);

            subtitle = text(13, muted);
            subtitle.setPadding(0, dp(2), 0, 0);
            texts.addView(subtitle);

            right = text(15, ink);
            right.setPadding(dp(12), 0, 0, 0);
            line.addView(right);

            if (item.kind == CardItem.Kind.TOGGLE) {
                // Only shows the state: the whole card takes the tap.
                toggle = new Switch(CardMenuActivity.this);
                toggle.setClickable(false);
                toggle.setFocusable(false);
                line.addView(toggle);
            } else if (item.kind == CardItem.Kind.OPENS) {
                TextView chevron = text(22, muted);
                chevron.setText("›");
                chevron.setPadding(dp(12), 0, 0, 0);
                line.addView(chevron);
            } else if (item.kind == CardItem.Kind.SLIDER) {
                // The slider rows sit below the title line in the vertical card.
                addSlider();
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled cards still get clicks but ignore them.
                    if (item.isEnabled()) {
                        tap(item);
                    }
                }
            });
            if (item.longPress != null) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (item.isEnabled()) {
                            item.longPress.run();
                        }
                        // Returns true even when disabled, so the long press is consumed and no
                        // click follows it.
                        return true;
                    }
                });
            }
        }

        private void addSlider() {
            int muted = ContextCompat.getColor(CardMenuActivity.this, R.color.tina_middlegrey);
            sliderText = text(15, ContextCompat.getColor(CardMenuActivity.this, R.color.tina_blue));
            view.addView(sliderText);
            slider = new SeekBar(CardMenuActivity.this);
            // The SeekBar counts from 0, so progress is offset by min: with min 5 and max 20 the
            // range is 0..15 and progress 7 stands for 12.
            slider.setMax(item.max - item.min);
            view.addView(slider);
            LinearLayout ends = new LinearLayout(CardMenuActivity.this);
            TextView low = text(12, muted);
            low.setText(item.minLabel);
            ends.addView(low, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView high = text(12, muted);
            high.setText(item.maxLabel);
            ends.addView(high);
            view.addView(ends);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs on every change, including setProgress from update, so the label
                    // follows the thumb while dragging.
                    sliderText.setText(item.sliderLabel.of(item.min + progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value is reported only when the finger lifts, not for each step of a
                    // drag.
                    item.onChosen.chosen(item.min + seekBar.getProgress());
                    refresh();
                }
            });
        }

        void update() {
            boolean enabled = item.isEnabled();
            // Disabled cards are drawn at 40% opacity.
            view.setAlpha(enabled ? 1f : 0.4f);

            // A card without a subtitle callback, or one that reads null or empty, hides the
            // subtitle row.
            String sub = item.subtitle == null ? "" : item.subtitle.read();
            subtitle.setText(sub);
            subtitle.setVisibility(sub == null || sub.isEmpty() ? View.GONE : View.VISIBLE);
            // The value read is used as a colour resource id; 0 or no callback selects middle
            // grey.
            int colour = item.subtitleColour == null ? 0 : item.subtitleColour.read();
            subtitle.setTextColor(ContextCompat.getColor(CardMenuActivity.this,
                    colour == 0 ? R.color.tina_middlegrey : colour));

            String badge = item.subtitleFlag == null ? "" : item.subtitleFlag.read();
            flag.setText(badge);
            flag.setVisibility(badge == null || badge.isEmpty() ? View.GONE : View.VISIBLE);

            // Most kinds show their fixed value; a CHOICE shows the label at its selection, and an
            // index outside the labels, such as -1, shows nothing.
            String value = item.value;
            if (item.kind == CardItem.Kind.CHOICE) {
                int at = item.selection.read();
                value = at >= 0 && at < item.labels.length ? item.labels[at] : "";
            }
            right.setText(value);
            right.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);

            if (toggle != null) {
                toggle.setChecked(item.switched.read());
                toggle.setEnabled(enabled);
            }
            if (slider != null) {
                // SeekBar clamps progress to its range: selection 3 with min 5 gives -2, which
                // becomes 0.
                slider.setProgress(item.selection.read() - item.min);
                // Reads the progress back after clamping, so the label shows the value the slider
                // really shows.
                sliderText.setText(item.sliderLabel.of(item.min + slider.getProgress()));
                slider.setEnabled(enabled);
            }
        }
    }
}
