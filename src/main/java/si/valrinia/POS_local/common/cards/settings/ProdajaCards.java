/*
 * Assembles the "Prodaja" group of settings cards. Each optional card is added only when its
 * licence, permission, flavour or availability check passes at the moment group runs. The order in
 * which cards are added here is the order the group receives them.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.valrinia_sync.ValriniaSyncSettings;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.order_finishing.NarociloSendSettings;
import si.valrinia.POS_local.orders_full.orders_activity.SeznamKomentarjevActivity;

/**
 * Cards for selling: price lists, comment lists and the options of finished orders.
 */
public final class ProdajaCards {

    /**
     * Only static members; never instantiated.
     */
    private ProdajaCards() {
    }

    /**
     * The checks run once per call, so a change in licence or permissions shows only when the
     * group is built again.
     */
    public static CardItem group(final Activity host) {

        List<CardItem>_cards = new ArrayList<>();

        // The price-list card needs both the licensed module and the SIFRANTI permission.
        if (Licence.allows(LicensedModule.CENIKI) && Permissions.allows(Permission.SIFRANTI)) {
            _cards.add(CardItem.opens("Ceniki", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, CenikiActivity.class));
                }
            }).withSubtitle("Popusti in cene za posamezne partnerje"));
        }

        // The comment-lists card is always present.
        _cards.add(CardItem.opens("Seznami komentarjev", new Runnable() {
            @Override
            public void run() {
                host.startActivity(new Intent(host, SeznamKomentarjevActivity.class));
            }
        }));

        // Both toggles are stored as "NE" or "DA" under their keys and start off.
        if (Flavours.birobox()) {
            _cards.add(StoredChoice.toggle("Avtomatsko izvažanje", "autoexport",
                    "NE", "DA", false));
            _cards.add(StoredChoice.toggle("Tiskaj ob shranjenem naročilu", "narociloPrintOnSave",
                    "NE", "DA", false));
        }

        if (NarociloSendSettings.availableHere()) {
            // The subtitle is read when the card is shown and follows
            // NarociloSendSettings.buttonShown.
            _cards.add(StoredChoice.toggle("Gumb Naročilo", "narociloSendButton", "NE", "DA", false)
                    .withSubtitle(new CardItem.Subtitle() {
                        @Override
                        public String read() {
                            if (NarociloSendSettings.buttonShown()) {
                                return "Seznam se pošlje v Valrinia, brez izdaje dokumenta";
                            }
                            return "Seznam se zaključi samo z računom";
                        }
                    }));
        }

        if (ValriniaSyncSettings.availableHere()) {
            // The switch reads isSwitchedOn and writes setEnabled, while the subtitle follows
            // isEnabled.
            _cards.add(CardItem.toggle("Sinhroniziraj mize z Birokratom",
                    new CardItem.Switched() {
                        @Override
                        public boolean read() {
                            return ValriniaSyncSettings.isSwitchedOn();
                        }
                    },
                    new CardItem.OnSwitched() {
                        @Override
                        public void switched(boolean on) {
                            ValriniaSyncSettings.setEnabled(on);
                        }
                    }).withSubtitle(new CardItem.Subtitle() {
                        @Override
                        public String read() {
                            if (!ValriniaSyncSettings.isEnabled()) {
                                return "Mize se ne usklajujejo z blagajno Valrinia";
                            }
                            return "Račun, izdan tukaj ali v Birokratu, izprazni mizo na obeh";
                        }
                    }));
        }

        // The group gets the cards in the order they were added above.
        return CardItem.group("Prodaja", _cards);
    }
}
