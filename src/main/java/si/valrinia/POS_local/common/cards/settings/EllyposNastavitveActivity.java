/*
 * Builds the EllyPOS settings screen as a list of cards: an on/off toggle stored under
 * INTEGRACIJA_ELLYPOS, a group of text fields for the terminal connection, each stored under its
 * own key, and a choice of which payment method hands the payment to the terminal. The text fields
 * share one Runnable that calls this activity's refresh(). The choice keeps the method's name in
 * EllyPaySettings, and its subtitle compares that name with the enabled methods each time it is
 * read.
 */
package si.valrinia.POS_local.common.cards.settings;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

/**
 * Settings for the EllyPOS terminal integration. Everything that is a property
 * of the terminal - the URL, the identification numbers, the ECR secret and
 * the timeout - sits under one group.
 */
public class EllyposNastavitveActivity extends CardMenuActivity {

    /**
     * The integration toggle is stored as one of these two strings, not as a boolean.
     */
    private static final String FALSE = "false";
    private static final String TRUE = "true";

    @Override
    protected String screenTitle() {
        return "Nastavitve EllyPOS";
    }

    @Override
    protected List<CardItem> cards() {
        List<CardItem> cards = new ArrayList<CardItem>();
        cards.add(StoredChoice.toggle("Omogoči integracijo z EllyPOS",
                "INTEGRACIJA_ELLYPOS", FALSE, TRUE, false));
        // Built once and handed to all five text fields, so an edit to any of them ends in a
        // refresh() of this screen.
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };
        List<CardItem> terminal = new ArrayList<CardItem>();
        terminal.add(StoredText.of(this, "EllyPOS URL", "ELLYPOS_URL", refresh));
        terminal.add(StoredText.of(this, "Elly ID", "TERMINAL_ID", refresh));
        terminal.add(StoredText.of(this, "ECR ID", "ECR_ID", refresh));
        terminal.add(StoredText.secret(this, "ECR Secret", "ECR_SECRET", refresh));
        terminal.add(StoredText.number(this, "Timeout", "TIMEOUT", refresh));
        cards.add(CardItem.group("Povezava s terminalom", terminal));
        cards.add(triggerMethod());
        return cards;
    }

    /**
     * The names list is read once, when the cards are built, and the same final list serves both
     * read() and chosen(). That is what keeps an index pointing at the same name in both
     * directions.
     */
    private CardItem triggerMethod() {
        // Which payment method hands the payment to the EllyPOS terminal;
        // defaults to "Kartica" while nothing valid is chosen.
        final List<String> names = PaymentMethods.terminalNames();
        return CardItem.choice("Način plačila za EllyPOS",
                names.toArray(new String[0]),
                new CardItem.Selection() {
                    @Override
                    public int read() {
                        // Example: with names [Gotovina, Kartica, Bon], a saved "Bon" gives 2. A
                        // saved name missing from the list gives -1, so the index of "Kartica" (1)
                        // is used instead. If "Kartica" is missing too, the result stays -1.
                        int at = names.indexOf(EllyPaySettings.triggerMethod());
                        return at < 0 ? names.indexOf("Kartica") : at;
                    }
                },
                new CardItem.OnChosen() {
                    @Override
                    public void chosen(int index) {
                        // The name is stored rather than the index, so the saved choice does not
                        // depend on the order of the list.
                        EllyPaySettings.setTriggerMethod(names.get(index));
                        refresh();
                    }
                })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override
                    public String read() {
                        // terminalNames() and enabledNames() are separate lists, so the choice can
                        // hold a method that is switched off. The subtitle then warns about it,
                        // and it is empty otherwise.
                        if (!PaymentMethods.enabledNames()
                                .contains(EllyPaySettings.triggerMethod())) {
                            return "Ta način plačila je izklopljen v Načinih plačil.";
                        }
                        return "";
                    }
                });
    }
}
