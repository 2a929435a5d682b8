package si.valrinia.POS_local.common.cards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One card of a {@link CardMenuActivity}: a screen to open, an action, a
 * switch, a choice, a slider, or a group heading with its cards.
 *
 * <p>Everything that can change is given as a callback and read again each
 * time the screen refreshes; the builder methods return the card itself so
 * they can be chained.</p>
 */
public final class CardItem {

    /** A text read each time the card is drawn; empty hides it. */
    public interface Subtitle {
        String read();
    }

    /** A colour resource id for the subtitle, or 0 for the default colour. */
    public interface SubtitleColour {
        int read();
    }

    /** The state a switch shows. */
    public interface Switched {
        boolean read();
    }

    /** Called with the state the operator asked for. */
    public interface OnSwitched {
        void switched(boolean on);
    }

    /** The chosen index of a choice, or the value of a slider. */
    public interface Selection {
        int read();
    }

    /** Called with the index chosen, or the value a slider was left at. */
    public interface OnChosen {
        void chosen(int index);
    }

    /** The text shown for a slider value. */
    public interface SliderLabel {
        String of(int value);
    }

    /** Whether the card can be used; a disabled card is greyed and ignores taps. */
    public interface Enabled {
        boolean read();
    }

    enum Kind { OPENS, DOES, GROUP, TOGGLE, CHOICE, SLIDER }

    final Kind kind;
    final String title;
    Runnable onTap;
    List<CardItem> children = Collections.emptyList();
    Switched switched;
    OnSwitched onSwitched;
    String[] labels;
    Selection selection;
    OnChosen onChosen;
    int min;
    int max;
    String minLabel;
    String maxLabel;
    SliderLabel sliderLabel;
    Subtitle subtitle;
    SubtitleColour subtitleColour;
    Subtitle subtitleFlag;
    String value;
    boolean compact;
    Runnable longPress;
    Enabled enabled;

    private CardItem(Kind kind, String title) {
        this.kind = kind;
        this.title = title;
    }

    /** A card that opens another screen. */
    public static CardItem opens(String title, Runnable onTap) {
        CardItem item = new CardItem(Kind.OPENS, title);
        item.onTap = onTap;
        return item;
    }

    /** A card that does something in place. */
    public static CardItem does(String title, Runnable onTap) {
        CardItem item = new CardItem(Kind.DOES, title);
        item.onTap = onTap;
        return item;
    }

    /** A heading with its cards under it. */
    public static CardItem group(String title, List<CardItem> children) {
        CardItem item = new CardItem(Kind.GROUP, title);
        item.children = children == null ? new ArrayList<CardItem>() : children;
        return item;
    }

    /** An on/off switch; a tap asks for the opposite of what it shows. */
    public static CardItem toggle(String title, Switched state, OnSwitched onSwitched) {
        CardItem item = new CardItem(Kind.TOGGLE, title);
        item.switched = state;
        item.onSwitched = onSwitched;
        return item;
    }

    /** One of the labels; a tap offers them all. A selection below 0 shows none. */
    public static CardItem choice(String title, String[] labels, Selection selected, OnChosen onChosen) {
        CardItem item = new CardItem(Kind.CHOICE, title);
        item.labels = labels;
        item.selection = selected;
        item.onChosen = onChosen;
        return item;
    }

    /** A value from min to max, reported when the slider is let go. */
    public static CardItem slider(String title, int min, int max, String minLabel, String maxLabel,
                                  SliderLabel label, Selection value, OnChosen onChosen) {
        CardItem item = new CardItem(Kind.SLIDER, title);
        item.min = min;
        item.max = max;
        item.minLabel = minLabel;
        item.maxLabel = maxLabel;
        item.sliderLabel = label;
        item.selection = value;
        item.onChosen = onChosen;
        return item;
    }

    public CardItem withSubtitle(final String text) {
        return withSubtitle(new Subtitle() {
            @Override
            public String read() {
                return text;
            }
        });
    }

    public CardItem withSubtitle(Subtitle subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public CardItem withSubtitleColour(SubtitleColour colour) {
        this.subtitleColour = colour;
        return this;
    }

    /** A badge beside the title, hidden while empty. */
    public CardItem withSubtitleFlag(Subtitle flag) {
        this.subtitleFlag = flag;
        return this;
    }

    /** A value at the right of the card. */
    public CardItem withValue(String value) {
        this.value = value;
        return this;
    }

    /** A dense row, for long lists. */
    public CardItem compact() {
        this.compact = true;
        return this;
    }

    public CardItem withLongPress(Runnable longPress) {
        this.longPress = longPress;
        return this;
    }

    public CardItem enabledWhen(Enabled enabled) {
        this.enabled = enabled;
        return this;
    }

    /** The cards of a group; empty for any other card. */
    public List<CardItem> getChildren() {
        return children;
    }

    boolean isEnabled() {
        return enabled == null || enabled.read();
    }
}
