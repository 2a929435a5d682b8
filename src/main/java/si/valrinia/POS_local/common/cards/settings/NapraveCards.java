/*
 * Builds the Naprave group with entries that open the printer screen, the scanner screen and, in a
 * fiscalizing build licensed for ELLYPOS, the EllyPOS screen. The printer and scanner subtitles
 * are callbacks, so they are read each time they are painted. The first two entries are always
 * added, so this group is never empty.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.printing.printer.PrinterChooser;

/**
 * The Naprave card: printers, the scanner and the EllyPOS terminal.
 */
public final class NapraveCards {

    private NapraveCards() {
    }

    public static CardItem group(final Activity host) {
        List<CardItem> children = new ArrayList<CardItem>();

        children.add(CardItem.opens("Tiskalniki", new Runnable() {
            @Override
            public void run() {
                host.startActivity(new Intent(host, TiskalnikiNastavitveActivity.class));
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                // Read at paint time, so a printer chosen on the printer screen shows up on
                // return.
                return PrinterChooser.describeSelected();
            }
        }));

        // Read when the subtitle paints, not at this point, so switching the
        // camera off refreshes it too.
        children.add(CardItem.opens("Vklopi čitalec", new Runnable() {
            @Override
            public void run() {
                host.startActivity(new Intent(host, NastavitveSkeniranjaActivity.class));
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                return NastavitveSkeniranjaActivity.cameraIsOn()
                        ? "Skener vklopljen · nastavitve skenerja"
                        : "Skener izklopljen";
            }
        }));

        // Both conditions must hold; otherwise the EllyPOS entry is left out entirely.
        if (Flavours.taxphone() && Licence.allows(LicensedModule.ELLYPOS)) {
            children.add(CardItem.opens("EllyPOS terminal", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, EllyposNastavitveActivity.class));
                }
            }));
        }
        return CardItem.group("Naprave", children);
    }
}
