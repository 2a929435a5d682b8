/*
 * Builds the system group of cards, with backup, update check, an optional Excel import, the
 * service-mode switch and an optional support request. The service-mode card is a toggle whose
 * state, label subtitle and effects all go through ServiceMode. After a change it calls back into
 * the host, which must be a CardMenuActivity for the screen to update. Turning it off acts at once
 * and rebuilds the screen. Turning it on first puts the switch back, then waits for the service
 * code dialog to report success.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.support.SupportMail;
import si.valrinia.POS_local.support.SupportRequestDialog;
import si.valrinia.POS_local.update.UpdateFlow;

/**
 * The cards that keep the till itself running -- backups, updates, the
 * Excel import, the service mode, and support.
 *
 * <p>The Excel import is shown only when both the permissions and the
 * code-list locks allow adding articles.</p>
 */
public final class SistemCards {

    private SistemCards() {
    }

    public static CardItem group(final Activity host) {
        List<CardItem> cards = new ArrayList<>();

        // The backup, update, service-mode and card-group steps run on every call; only the import
        // and support cards depend on checks.
        cards.add(CardItem.opens("Varnostno kopiranje", new Runnable() {
            @Override
            public void run() {
                host.startActivity(new Intent(host, VarnostnoKopiranjeActivity.class));
            }
        }));

        cards.add(CardItem.does("Posodobitve aplikacije", new Runnable() {
            @Override
            public void run() {
                // The subtitle is a fixed string built once from BuildConfig.VERSION_NAME when the
                // group is made, not read again on each draw.
                UpdateFlow.checkManually(host);
            }
        }).withSubtitle("Trenutna različica " + BuildConfig.VERSION_NAME));

        // The lock check runs only when the permission passes, because && stops at the first false
        // operand.
        if (Permissions.allows(Permission.SIFRANTI) && SifrantLocks.current().canAddArticles()) {
            cards.add(CardItem.opens("Uvoz artiklov iz Excela", new Runnable() {
                @Override
                public void run() {
                    host.startActivity(new Intent(host, UvozArtiklovActivity.class));
                }
            }).withSubtitle("Doda in posodobi artikle ter kategorije iz datoteke .xlsx"));
        }

        cards.add(serviceMode(host));

        // Whether support mail can be sent is asked of the host here, while the cards are built,
        // so the card is absent rather than disabled when it cannot.
        if (SupportMail.canSend(host)) {
            cards.add(CardItem.does("Kontaktiraj podporo", new Runnable() {
                @Override
                public void run() {
                    SupportRequestDialog.show(host);
                }
            }).withSubtitle("Opišite težavo in jo pošljite Birokratovi podpori"));
        }

        return CardItem.group("Sistem", cards);
    }

    /**
     * The service-mode switch. Turning it off takes effect at once;
     * turning it on asks for the service code first.
     */
    private static CardItem serviceMode(final Activity host) {
        // The switch position is read from ServiceMode.isOn() each time the card is drawn, not
        // kept in the card.
        return CardItem.toggle("Vklopi servisni način", new CardItem.Switched() {
            @Override
            public boolean read() {
                return ServiceMode.isOn();
            }
        }, new CardItem.OnSwitched() {
            @Override
            public void switched(boolean on) {
                // Switching off needs no code, so the state is changed at once and the screen
                // rebuilt, since cards elsewhere may depend on service mode.
                if (!on) {
                    ServiceMode.switchOff();
                    settingsChanged(host);
                    return;
                }
                // ServiceMode is still off here, so redrawing makes the switch show off again
                // while the dialog is open. If the code is never accepted, nothing further
                // happens, because only onSuccess is handled.
                refresh(host); /* the switch was thrown; throw it back */
                new ServiceModeDialog().askForServiceCode(host, new ServiceModeDialog.Callback() {
                    @Override
                    public void onSuccess() {
                        // The state is set only after the service code is accepted. The following
                        // rebuild then draws the switch as on.
                        ServiceMode.switchOn();
                        settingsChanged(host);
                    }
                });
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                // Read on every draw, so the subtitle follows the switch without the card being
                // rebuilt.
                return ServiceMode.isOn()
                        ? "Vklopljen do odjave · artikle in partnerje lahko urejate"
                        : "Urejanje artiklov in partnerjev s servisno kodo";
            }
        });
    }

    /** Redraws the cards as they are. */
    private static void refresh(Activity activity) {
        // For any other kind of activity this and settingsChanged do nothing, and the card shows
        // its old state until redrawn.
        if (activity instanceof CardMenuActivity) {
            ((CardMenuActivity) activity).refresh();
        }
    }

    /** Rebuilds the cards from scratch, since the set of cards may have changed. */
    private static void settingsChanged(Activity activity) {
        if (activity instanceof CardMenuActivity) {
            ((CardMenuActivity) activity).rebuild();
        }
    }
}
