/*
 * Builds the card group for the till screen settings, which a CardMenuActivity host places into
 * its menu. There are three kinds of card: on/off toggles made with StoredChoice.toggle,
 * single-choice dialogs made with radioChoice, and one multi-select card for the optional extra
 * buttons, built from ExtraButton entries. After any dialog writes a value, host.refresh() is
 * called, so the subtitles and enabled states read the stored strings again.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.till.TillSettings;

/**
 * Cards for the "Zaslon blagajne" menu screen; every card reads and writes
 * a GPersistentString key.
 */
public final class ZaslonBlagajneCards {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ZaslonBlagajneCards() {
    }

    public static CardItem group(final CardMenuActivity host) {
        List<CardItem> items = new ArrayList<>();
        items.add(StoredChoice.toggle("Vklopi mize", "till_hide_mize", "true", "false", true)
                .withSubtitle("Blagajna ima zaslon Mize"));
        items.add(StoredChoice.toggle("Vklopi touchscreen", "till_hide_artikli", "true", "false", true)
                .withSubtitle("Izklopljeno: artikle iščete samo prek zaslona Iskanje"));
        // labels and values are parallel arrays: the label at an index is shown for the value at
        // the same index, so both must have the same length.
        items.add(radioChoice(host, "Število vrstic kategorij", "till_category_rows",
                new String[]{"1", "2"}, new String[]{"1", "2"}));
        items.add(StoredChoice.toggle("Združi količine na seznamu", "duplicateItem",
                "NOV_ARTIKEL", "POVECAJ", true)
                .withSubtitle("Ponovno skeniran artikel poveča količino obstoječe vrstice"));
        items.add(radioChoice(host, "Po dodajanju artikla v iskanju", "till_iskanje_after_add",
                new String[]{"Ostani na iskanju", "Preklopi na seznam"},
                new String[]{"ostani", "seznam"}));
        // This card is enabled or disabled by a different setting, which the user changes through
        // the radio card above it.
        items.add(StoredChoice.toggle("Po dodajanju vprašaj za količino",
                "till_iskanje_ask_quantity", "false", "true", false)
                .withSubtitle("Velja le ob nastavitvi \"Ostani na iskanju\"!")
                .enabledWhen(new CardItem.Enabled() {
                    @Override
                    public boolean read() {
                        // Only applies when staying on the search screen after adding.
                        return !TillSettings.switchToSeznamAfterAdd();
                    }
                }));
        items.add(radioChoice(host, "Pozicija artikla na seznamu", "izberiArtikel",
                new String[]{"Na konec", "Na začetek", "Po šifri"},
                new String[]{"KONEC", "ZACETEK", "SIFRA"}));
        items.add(extraButtons(host));
        return CardItem.group("Zaslon blagajne", items);
    }

    /**
     * Each card opens a single-choice dialog preselected on the stored value; picking an item
     * stores values[which] under key.
     */
    private static CardItem radioChoice(final CardMenuActivity host, final String title,
                                        final String key, final String[] labels, final String[] values) {
        // The stored selection is read again every time it is shown.
        final List<String> stored = Arrays.asList(values);
        return CardItem.does(title, new Runnable() {
            @Override
            public void run() {
                DialogStyle.show(new AlertDialog.Builder(host)
                        .setTitle(title)
                        .setSingleChoiceItems(labels, selected(stored, key), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves, closes, and refreshes the host, so the subtitle and any
                                // card that depends on this key are read again.
                                GPersistentString.Set(key, values[which]);
                                dialog.dismiss();
                                host.refresh();
                            }
                        })
                        .setNegativeButton("Prekliči", null)
                        .create());
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                // The subtitle uses the same lookup as the preselection, so a value that is
                // missing or unknown shows the first label.
                return labels[selected(stored, key)];
            }
        });
    }

    /**
     * Maps the stored string to its position in values, or to 0 when it is not found. For example,
     * till_category_rows stored as "2" gives index 1; any value not in the list gives index 0,
     * label "1".
     */
    private static int selected(List<String> values, String key) {
        int index = values.indexOf(GPersistentString.Get(key));
        return index < 0 ? 0 : index;
    }

    // ---------------------------------------------------------------
    // Dodatni gumbi — one multi-select card.
    // ---------------------------------------------------------------

    private static final class ExtraButton {
        final String label;
        final String key;
        final String offValue;
        final String onValue;
        final boolean defaultOn;

        ExtraButton(String label, String key, String offValue, String onValue, boolean defaultOn) {
            this.label = label;
            this.key = key;
            this.offValue = offValue;
            this.onValue = onValue;
            this.defaultOn = defaultOn;
        }

        /**
         * Reads the state through StoredChoice.isOn, passing defaultOn along.
         */
        boolean isOn() {
            return StoredChoice.isOn(key, onValue, defaultOn);
        }

        /**
         * Always writes one of the two configured strings, so after a save the key holds either
         * onValue or offValue.
         */
        void set(boolean on) {
            GPersistentString.Set(key, on ? onValue : offValue);
        }
    }

    /** The optional till buttons; "Ločitev" is offered only on the Birobox flavour. */
    private static List<ExtraButton> extraButtonList() {
        // Built fresh on every call; the order of this list sets the order in both the dialog and
        // the subtitle.
        List<ExtraButton> buttons = new ArrayList<>();
        buttons.add(new ExtraButton("Količina", "till_show_kolicina", "false", "true", true));
        buttons.add(new ExtraButton("Cena", "till_show_cena", "false", "true", true));
        buttons.add(new ExtraButton("Popust", "till_show_popust", "false", "true", true));
        buttons.add(new ExtraButton("Komentar", "till_show_komentar", "false", "true", true));
        if (Flavours.birobox())
            buttons.add(new ExtraButton("Ločitev", "showLocitev", "NE", "DA", false));
        return buttons;
    }

    private static CardItem extraButtons(final CardMenuActivity host) {
        return CardItem.does("Prikaz dodatnih gumbov", new Runnable() {
            @Override
            public void run() {
                pickExtraButtons(host);
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                // Joins the labels of the buttons that are on with ", ". For example, only
                // Količina and Cena on gives "Količina, Cena"; none on gives the fallback text.
                StringBuilder on = new StringBuilder();
                for (ExtraButton button : extraButtonList()) {
                    if (!button.isOn()) continue;
                    if (on.length() > 0) on.append(", ");
                    on.append(button.label);
                }
                return on.length() == 0 ? "Brez dodatnih gumbov" : on.toString();
            }
        });
    }

    private static void pickExtraButtons(final CardMenuActivity host) {
        // buttons and checked stay aligned by index; the listener changes checked and the save
        // button reads it.
        final List<ExtraButton> buttons = extraButtonList();

        String[] labels = new String[buttons.size()];
        final boolean[] checked = new boolean[buttons.size()];
        for (int i = 0; i < buttons.size(); i++) {
            labels[i] = buttons.get(i).label;
            checked[i] = buttons.get(i).isOn();
        }

        DialogStyle.show(new AlertDialog.Builder(host)
                .setTitle("Prikaz dodatnih gumbov")
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only the local array changes here; nothing is stored until the save
                        // button is pressed, and cancelling discards every change.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("Shrani", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes every button, changed or not, then refreshes the host so the
                        // subtitle reflects the new choices.
                        for (int i = 0; i < buttons.size(); i++)
                            buttons.get(i).set(checked[i]);
                        host.refresh();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }
}
