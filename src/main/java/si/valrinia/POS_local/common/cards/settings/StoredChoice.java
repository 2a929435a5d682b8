package si.valrinia.POS_local.common.cards.settings;

import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * A card that asks once and remembers the answer.
 *
 * <p>The stored value is whatever string the caller chose; this class
 * only writes it and reads the matching label back. Pairing the two lists
 * here, in one place, keeps a label from pointing at the wrong value.</p>
 */
public final class StoredChoice {

    private StoredChoice() {
    }

    /**
     * @param label  what the card says
     * @param key    the persistent-string key to read and write
     * @param labels the choices, in the order shown
     * @param values the value stored for each label, in the same order
     */
    public static CardItem of(String label, String key, String[] labels, String[] values) {
        // With a null afterChange nothing runs after the value is saved.
        return of(label, key, labels, values, null);
    }

    /**
     * A card with an on/off switch rather than a list.
     *
     * <p>{@code onValue} is what is stored when it is switched on and
     * {@code offValue} what it stores when it is off.</p>
     *
     * <p>When nothing is stored yet it reads as {@code defaultOn}.</p>
     */
    public static CardItem toggle(String label, String key, String offValue, String onValue, boolean defaultOn) {
        return toggle(label, key, offValue, onValue, defaultOn, null);
    }

    /** @param afterChange run once per press, after the value is saved */
    public static CardItem toggle(String label, final String key, final String offValue,
                                  final String onValue, final boolean defaultOn,
                                  final Runnable afterChange) {
        return CardItem.toggle(label,
                new CardItem.Switched() {
                    @Override
                    public boolean read() {
                        return isOn(key, onValue, defaultOn);
                    }
                },
                new CardItem.OnSwitched() {
                    @Override
                    public void switched(boolean on) {
                        // Only onValue or offValue is ever written from here.
                        GPersistentString.Set(key, on ? onValue : offValue);
                        if (afterChange != null) {
                            afterChange.run();
                        }
                    }
                });
    }

    /**
     * Whether a switch stored by {@link #toggle} reads as on -- for code
     * that wants to change its own behaviour instead of drawing a card.
     */
    public static boolean isOn(String key, String onValue, boolean defaultOn) {
        String stored = GPersistentString.Get(key);
        // Nothing stored gives defaultOn; any stored value other than onValue, offValue included,
        // reads as off. With onValue "1", a stored "yes" reads as off.
        return stored.isEmpty() ? defaultOn : stored.equals(onValue);
    }

    /** Same, calling {@code afterChange} once a new value has been stored. */
    public static CardItem of(String label,
                              final String key,
                              final String[] labels,
                              final String[] values,
                              final Runnable afterChange) {
        // indexOf matches by equals, so values should hold no duplicates or the first match wins.
        final List<String> stored = Arrays.asList(values);
        return CardItem.choice(label, labels,
                new CardItem.Selection() {
                    @Override
                    public int read() {
                        int index = stored.indexOf(GPersistentString.Get(key));
                        // An unknown or empty stored value shows the first label; it is not
                        // written back until the operator picks one. With values {"a","b"} and "c"
                        // stored, index 0 is shown.
                        return index < 0 ? 0 : index;
                    }
                },
                new CardItem.OnChosen() {
                    @Override
                    public void chosen(int index) {
                        // The index comes from labels, so values must be at least as long as
                        // labels.
                        GPersistentString.Set(key, values[index]);
                        if (afterChange != null) {
                            afterChange.run();
                        }
                    }
                });
    }
}
