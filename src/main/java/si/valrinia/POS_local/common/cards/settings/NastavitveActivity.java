package si.valrinia.POS_local.common.cards.settings;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;

/**
 * The settings screen, built from groups of cards in the order they appear
 * below.
 */
public class NastavitveActivity extends CardMenuActivity {

    @Override
    protected String screenTitle() {
        return "Nastavitve";
    }

    @Override
    protected List<CardItem> cards() {
        // The order of these calls is the order of the groups on screen. A group that comes back
        // empty for this build or licence is dropped.
        List<CardItem> cards = new ArrayList<CardItem>();
        addIfAny(cards, SifrantiCards.group(this));
        addIfAny(cards, NapraveCards.group(this));
        addIfAny(cards, FursCards.group(this));
        addIfAny(cards, ProdajaCards.group(this));
        addIfAny(cards, ZaslonBlagajneCards.group(this));
        addIfAny(cards, DokumentiCards.group(this));
        addIfAny(cards, SistemCards.group(this));
        return cards;
    }

    /** A group without children would be an empty heading, so it is left out. */
    private static void addIfAny(List<CardItem> cards, CardItem group) {
        if (!group.getChildren().isEmpty()) {
            cards.add(group);
        }
    }
}
