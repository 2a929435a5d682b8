/*
 * Builds the settings card group for documents. The layout preview card is always there. Other
 * builds return just that one card under the title "Dokumenti". In the taxphone flavour, a UPN QR
 * card is added when the licence allows it, plus a toggle for listing articles on the report and
 * an e-mail recipient field, all under the title "Dokumenti in obračun".
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.mail.ZObracunMailSettings;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.upn_qr.UpnQrSettings;

/**
 * Kartice za dokumente in Z-obračun.
 */
public final class DokumentiCards {

    private DokumentiCards() {
    }

    public static CardItem group(final Activity host) {
        List<CardItem> cards = new ArrayList<>();
        cards.add(CardItem.does("Izgled dokumenta", new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(host, ADocumentRenderer.class);
                // An empty list is given as the content to print.
                intent.putExtra("contentToPrint", new ArrayList<>());
                host.startActivity(intent);
            }
        }));
        if (!Flavours.taxphone()) {
            return CardItem.group("Dokumenti", cards);
        }
        // The UPN QR card is added only when the licence allows that module; its subtitle reads
        // the setting on each display.
        if (Licence.allows(LicensedModule.UPN_QR)) {
            cards.add(CardItem.opens("UPN QR na računu", new Runnable() {
                @Override public void run() {
                    host.startActivity(new Intent(host, UpnQrNastavitveActivity.class));
                }
            }).withSubtitle(new CardItem.Subtitle() {
                @Override public String read() {
                    return UpnQrSettings.isOn() ? "Vklopljeno" : "Izklopljeno";
                }
            }));
        }
        cards.add(StoredChoice.toggle("Prikaži artikle na obračunu",
                "obracun_show_artikli", "false", "true", true)
                .withSubtitle("Izklopljeno natisne samo davke in seštevke"));
        // After the recipients are edited, the group is refreshed only when the host is a
        // CardMenuActivity, so the subtitle below shows the new value; other hosts get no refresh.
        cards.add(StoredText.of(host, "Z obračun po e-pošti",
                        "obracun_mail_recipients", new Runnable() {
                            @Override public void run() {
                                if (host instanceof CardMenuActivity) {
                                    ((CardMenuActivity) host).refresh();
                                }
                            }
                        })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        // The recipients are trimmed, and an empty value shows a hint about
                        // separating several addresses with commas.
                        String mail = ZObracunMailSettings.recipients().trim();
                        return mail.isEmpty() ? "Ni prejemnika · več naslovov ločite z vejico"
                                : mail;
                    }
                }));
        return CardItem.group("Dokumenti in obračun", cards);
    }
}
