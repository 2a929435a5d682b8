/*
 * Builds the "Funkcije aplikacije" card group by adding cards to a list in a fixed order and
 * wrapping them with CardItem.group. Some cards appear only under a condition: the birobox
 * flavour, the taxphone flavour, or SupportMail.canSend for the host. The toggles are backed by
 * StoredChoice keys, and subtitles are callbacks that read live state. The service-mode switch
 * calls back into the host, when it is a CardMenuActivity, to refresh or rebuild the menu after
 * its state changes.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.support.SupportMail;
import si.valrinia.POS_local.support.SupportRequestDialog;

/**
 * "Funkcije aplikacije" — switches and toggles over global app features.
 */
public final class FunkcijeCards {

    /**
     * Stored values for the birobox-only toggles. The signature toggle uses "false" and "true"
     * instead, so each key has its own value format.
     */
    private static final String NE = "NE";
    private static final String DA = "DA";

    private FunkcijeCards() {
    }

    public static CardItem group(Activity host) {
        List<CardItem> items = new ArrayList<CardItem>();

        // -- Automatic export ---------------------------------------------------
        if (isBirobox()) {
            // Stored under "autoexport" with NE and DA as its two values. It is only added when
            // the birobox flavour is active.
            items.add(StoredChoice.toggle("Avtomatsko izvažanje",
                    "autoexport", NE, DA, false));
        }

        // -- EllyPOS -----------------------------------------------------------
        if (Flavours.taxphone()) {
            items.add(CardItem.opens("Nastavitve EllyPOS", new Runnable() {
                @Override public void run() {
                    // Only added in the taxphone flavour, and it opens the EllyPOS settings screen
                    // on the host.
                    host.startActivity(new Intent(host, EllyposNastavitveActivity.class));
                }
            }));
        }

        // -- Scanner -----------------------------------------------------------
        items.add(CardItem.opens("Vklopi čitalec", new Runnable() {
            @Override public void run() {
                host.startActivity(new Intent(host, NastavitveSkeniranjaActivity.class));
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                // A callback rather than fixed text, so the subtitle follows the scanner state
                // after the user returns from the scanner settings screen.
                return NastavitveSkeniranjaActivity.cameraIsOn()
                        ? "Skener vklopljen · nastavitve skenerja"
                        : "Skener izklopljen";
            }
        }));

        // -- Signature on the delivery note -------------------------------------
        items.add(StoredChoice.toggle("Vklopi podpis na dobavnici",
                "NACINPLACILAVKLOPIPODPIS", "false", "true", false));

        // -- Shortcut to the document-location page -----------------------------
        if (isBirobox()) {
            // Stored under "showLocitev" using the same NE and DA values as the autoexport toggle.
            items.add(StoredChoice.toggle("Prikaži gumb ločitev",
                    "showLocitev", NE, DA, false));
        }

        // -- Service mode ---------------------------------------------------------
        items.add(serviceMode(host));

        // -- Support ----------------------------------------------------------------
        if (SupportMail.canSend(host)) {
            // Only added when SupportMail.canSend allows it for this host. Otherwise the support
            // card is left out entirely.
            items.add(CardItem.does("Kontaktiraj podporo", new Runnable() {
                @Override public void run() {
                    SupportRequestDialog.show(host);
                }
            }).withSubtitle("Opišite težavo in jo pošljite podpori Primerosoft"));
        }

        return CardItem.group("Funkcije aplikacije", items);
    }

    /**
     * The service mode switch, driven by {@link ServiceMode}.
     *
     * Switching it off is immediate and rebuilds the menu. Switching it on
     * first asks for the service code and only turns the mode on once the
     * code has been accepted.
     */
    private static CardItem serviceMode(final Activity host) {
        // The Switched callback supplies the displayed state from ServiceMode, not from the
        // toggle's own memory.
        return CardItem.toggle("Vklopi servisni način",
                new CardItem.Switched() {
                    @Override public boolean read() {
                        return ServiceMode.isOn();
                    }
                },
                new CardItem.OnSwitched() {
                    @Override public void switched(boolean on) {
                        // Turning the mode off needs no code, so it takes effect at once and the
                        // menu is rebuilt.
                        if (!on) {
                            ServiceMode.switchOff();
                            settingsChanged(host);
                            return;
                        }
                        // Before the code dialog appears, the menu is refreshed so the switch is
                        // redrawn from ServiceMode.isOn(), which is still off. If the code is
                        // never accepted, the mode stays off.
                        refresh(host);
                        new ServiceModeDialog().askForServiceCode(host,
                                new ServiceModeDialog.Callback() {
                                    @Override public void onSuccess() {
                                        // Reached only from onSuccess, so the mode turns on only
                                        // after the service code has been accepted.
                                        ServiceMode.switchOn();
                                        settingsChanged(host);
                                    }
                                });
                    }
                })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        // Text depends on the live mode, changing between the on-state description
                        // and the hint that a service code is needed.
                        if (ServiceMode.isOn()) return "Vklopljen do odjave · "
                                + "artikle in partnerje lahko urejate";
                        return "Urejanje artiklov in partnerjev s servisno kodo";
                    }
                });
    }

    /**
     * Does nothing when the host is not a CardMenuActivity. It calls refresh, whereas
     * settingsChanged calls rebuild.
     */
    private static void refresh(Activity host) {
        if (host instanceof CardMenuActivity) {
            ((CardMenuActivity) host).refresh();
        }
    }

    /**
     * Rebuilds the whole card menu when the host is one.
     */
    private static void settingsChanged(Activity host) {
        if (host instanceof CardMenuActivity) {
            ((CardMenuActivity) host).rebuild();
        }
    }

    /**
     * Used by the autoexport and "Prikaži gumb ločitev" cards to decide whether they are added.
     */
    private static boolean isBirobox() {
        return Flavours.birobox();
    }
}
