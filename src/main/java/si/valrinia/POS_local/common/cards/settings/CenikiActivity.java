/*
 * Lists every stored price list as a card; each card opens CenikActivity with that list's id. The
 * header's add button asks for a name, then creates, saves and opens the new list. onResume
 * rebuilds, so renames, deletions and new lists show up on return from the editor.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;

/**
 * Seznam cenikov: vsak odpre svoj zaslon, »+« doda novega.
 */
public class CenikiActivity extends CardMenuActivity {

    @Override
    protected String screenTitle() {
        return "Ceniki";
    }

    @Override
    protected List<CardItem> cards() {
        List<CardItem> list = new ArrayList<>();
        // The card title is taken when the cards are built. The subtitle and the "disabled" flag
        // look the list up by id on every read, so they follow later edits.
        for (PriceList pricelist : PriceLists.all()) {
            final String id = pricelist.id;
            list.add(CardItem.opens(pricelist.name, new Runnable() {
                        @Override public void run() { open(id); }
                    })
                    .withSubtitle(new CardItem.Subtitle() {
                        @Override public String read() {
                            PriceList list = PriceLists.find(id);
                            return list == null ? "" : PriceListText.summary(list);
                        }
                    })
                    .withSubtitleFlag(new CardItem.Subtitle() {
                        @Override public String read() {
                            PriceList list = PriceLists.find(id);
                            return list != null && !list.enabled ? "Izklopljen" : "";
                        }
                    }));
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ScreenHeader.withAdd(this, new Runnable() {
            // Saves the new list and rebuilds before opening it, so its card is already there when
            // the user comes back.
            @Override public void run() {
                PriceListText.askName(CenikiActivity.this, "Nov cenik", "",
                        new PriceListText.OnName() {
                            @Override public void named(String name) {
                                PriceList list = PriceLists.create(name);
                                PriceLists.put(list);
                                rebuild();
                                open(list.id);
                            }
                        });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The editor may have renamed or deleted a list, and card titles only change on a rebuild.
        rebuild();
    }

    private void open(String id) {
        Intent intent = new Intent(this, CenikActivity.class);
        // Only the id is passed; CenikActivity loads the list itself from PriceLists.
        intent.putExtra(CenikActivity.EXTRA_ID, id);
        startActivity(intent);
    }
}
