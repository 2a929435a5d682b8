/*
 * Builds the group of cards whose presses open the management screens, adding each card only when
 * its check passes. Articles, categories and partners share one permission check, operators has
 * its own, and the payment-types card depends on the taxphone check rather than on a permission.
 * Each card holds a Runnable that captures host and starts its activity only when pressed, so
 * nothing is opened while the group is built.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.orders_full.orders_activity.UrediKategorijeActivity;
import si.valrinia.POS_local.sifranti.operaterji.OperaterjiActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;

/**
 * The cards that open the code lists -- articles, categories, partners,
 * operators and, on taxphone, the payment types. Each is shown only when
 * the current permissions allow it.
 */
public final class SifrantiCards {

    private SifrantiCards() {
    }

    /** The whole group, holding only the cards that are allowed. */
    public static CardItem group(final Activity host) {
        // The cards are added in the order of the checks below, so that order decides their
        // sequence in the list passed to the group.
        List<CardItem> cards = new ArrayList<>();

        if (Permissions.allows(Permission.SIFRANTI)) {
            cards.add(CardItem.opens("Artikli", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(host, ArticleActivity.class);
                    // The articles screen is started with this boolean extra set to true, and the
                    // partners screen gets the same treatment with its own key.
                    intent.putExtra("EXTRAMANAGEARTICLESACTIVITY", true);
                    host.startActivity(intent);
                }
            }));
            cards.add(CardItem.opens("Kategorije", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, UrediKategorijeActivity.class));
                }
            }));
            cards.add(CardItem.opens("Partnerji", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(host, BuyersActivity.class);
                    intent.putExtra("EXTRAMANAGEBUYERSACTIVITY", true);
                    host.startActivity(intent);
                }
            }));
        }
        // Checked apart from the permission above, so a user may see only the operators card, only
        // the first three, or all four.
        if (Permissions.allows(Permission.OPERATERJI)) {
            cards.add(CardItem.opens("Operaterji", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, OperaterjiActivity.class));
                }
            }));
        }
        if (Flavours.taxphone()) {
            cards.add(CardItem.opens("Načini plačil", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, NaciniPlacilaActivity.class));
                }
            }));
        }

        // The group is returned even when every check fails and cards is empty.
        return CardItem.group("Šifranti", cards);
    }
}
