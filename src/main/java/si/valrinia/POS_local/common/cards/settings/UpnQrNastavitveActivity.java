package si.valrinia.POS_local.common.cards.settings;

import android.content.Intent;
import android.text.InputType;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.payment_methods.PaymentMethod;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.upn_qr.Iban;
import si.valrinia.POS_local.upn_qr.UpnQrRecipient;
import si.valrinia.POS_local.upn_qr.UpnQrSettings;

/**
 * One screen for printing the UPN QR payment slip on a receipt: on or off,
 * which payment method triggers it, who is being paid, the IBAN, the purpose
 * code and the number of days until payment is due.
 *
 * The recipient is not stored in the QR settings; it is taken from the
 * document heading, and the recipient card opens the renderer where that
 * heading is kept.
 */
public class UpnQrNastavitveActivity extends CardMenuActivity {

    /** Longest recipient name, address or city that is shown unshortened. */
    private static final int NAME_MAX = 33;

    /** Refreshes the cards after a setting is saved. */
    private final Runnable onSaved = new Runnable() {
        // Runs after every save so that the subtitles, which read the settings each time, show the
        // new state.
        @Override public void run() { refresh(); }
    };

    @Override protected String screenTitle() { return "UPN QR na računu"; }

    @Override protected List<CardItem> cards() {
        List<CardItem> cards = new ArrayList<CardItem>();
        cards.add(StoredChoice.toggle(
                "Natisni UPN QR pri plačilu s TRR",
                "upn_qr_vklop", "false", "true", false, onSaved)
                // A switch that is on but cannot print gives the reason.
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        // While the switch is off no warning is shown, even if the other settings
                        // are incomplete.
                        if (!UpnQrSettings.isOn()) return "";
                        String problem = UpnQrSettings.problem();
                        // A null problem means the slip can be printed, so the subtitle stays
                        // empty.
                        return problem == null ? "" : "Ne bo natisnjen: " + problem + ".";
                    }
                }));
        cards.add(triggerMethod());
        cards.add(recipient());
        cards.add(StoredText.checked(this, "IBAN prejemnika",
                "upn_qr_iban", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "",
                new StoredText.Check() {
                    // The IBAN is normalised before it is checked, so the check and the stored
                    // value see the same text.
                    @Override public String normalise(String raw) { return Iban.normalise(raw); }
                    @Override public String problem(String value) {
                        return Iban.isValidSlovenian(value) ? null
                                : "IBAN ni veljaven. Vpišite slovenski IBAN: SI in 17 številk.";
                    }
                }, onSaved));
        cards.add(StoredText.checked(this, "Koda namena",
                "upn_qr_koda_namena", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "GDSV",
                new StoredText.Check() {
                    @Override public String normalise(String raw) {
                        // Lower case and surrounding spaces are accepted, so " gdsv" is stored as
                        // "GDSV".
                        return raw.trim().toUpperCase();
                    }
                    @Override public String problem(String value) {
                        return UpnQrSettings.isPurposeCode(value) ? null
                                : "Koda namena so štiri črke, na primer GDSV.";
                    }
                }, onSaved));
        // The default is 8 days. parseDays returns null for anything it rejects, and the message
        // gives the allowed range.
        cards.add(StoredText.checked(this, "Število dni valute",
                "upn_qr_dni_valute", InputType.TYPE_CLASS_NUMBER,
                String.valueOf(8),
                new StoredText.Check() {
                    @Override public String normalise(String raw) { return raw.trim(); }
                    @Override public String problem(String value) {
                        return UpnQrSettings.parseDays(value) == null
                                ? "Vpišite število dni od 0 do 365." : null;
                    }
                }, onSaved));
        return cards;
    }

    /**
     * The payment method that triggers the UPN QR code, chosen from the
     * custom payment methods. With none defined, the card opens the
     * payment-methods screen instead.
     */
    private CardItem triggerMethod() {
        // Built once per cards() call. The order of names is the order of the choice list, so an
        // index from the dialog maps straight back to a name.
        final List<String> names = new ArrayList<String>();
        for (PaymentMethod method : PaymentMethods.custom()) {
            names.add(method.name);
        }

        // With no custom payment method there is nothing to choose, so the card only leads to the
        // screen where one is added.
        if (names.isEmpty()) {
            return CardItem.opens("Način plačila za UPN QR", new Runnable() {
                @Override public void run() {
                    startActivity(new Intent(UpnQrNastavitveActivity.this,
                            NaciniPlacilaActivity.class));
                }
            }).withSubtitle("Najprej dodajte način plačila TRR v Načinih plačil.");
        }

        return CardItem.choice("Način plačila za UPN QR",
                names.toArray(new String[0]),
                new CardItem.Selection() {
                    @Override public int read() {
                        // Gives -1 when the stored method is not among the custom ones, for
                        // example after it was deleted, so no entry is selected.
                        return names.indexOf(UpnQrSettings.triggerMethod());
                    }
                },
                new CardItem.OnChosen() {
                    @Override public void chosen(int index) {
                        UpnQrSettings.setTriggerMethod(names.get(index));
                        // Refreshes so the subtitle checks below run against the new choice.
                        refresh();
                    }
                })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        // A stored name that no longer matches any custom method counts as not
                        // chosen.
                        if (!names.contains(UpnQrSettings.triggerMethod())) {
                            return "Izberite način plačila.";
                        }
                        // A method can be chosen and still be turned off in the payment methods,
                        // which gets its own warning.
                        if (!PaymentMethods
                                .enabledNames().contains(UpnQrSettings.triggerMethod())) {
                            return "Ta način plačila je izklopljen "
                                    + "v Načinih plačil.";
                        }
                        return "";
                    }
                });
    }

    private CardItem recipient() {
        return CardItem.opens("Prejemnik", new Runnable() {
            @Override public void run() {
                // Opens the document renderer with nothing to print.
                Intent designer =
                        new Intent(UpnQrNastavitveActivity.this,
                                ADocumentRenderer.class);
                designer.putExtra("contentToPrint",
                        new ArrayList<List<Object>>());
                startActivity(designer);
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                UpnQrRecipient who = UpnQrSettings.recipient();

                // An empty name means the document heading has not been filled in, so the address
                // and city are not shown either.
                if (who.name.isEmpty()) {
                    return "Iz glave računa, ki še ni izpolnjena.";
                }
                // For example "Trgovina, Glavna 1, Ljubljana".
                String shown = who.name + ", " + who.address + ", " + who.city;

                // Fields longer than NAME_MAX are shortened on the slip.
                if (who.name.length() > NAME_MAX || who.address.length() > NAME_MAX
                        || who.city.length() > NAME_MAX) {
                    // Only a note is added; the text shown here is never cut. A 40-character
                    // address gives "(skrajšano na 33 znakov)".
                    shown += " (skrajšano na " + NAME_MAX + " znakov)";
                }
                return shown;
            }
        });
    }
}
