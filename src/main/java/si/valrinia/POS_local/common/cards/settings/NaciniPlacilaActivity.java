/*
 * Builds the payment-methods screen. It lists the built-in Gotovina and Kartica toggles, a
 * Dobavnica group when the licence allows it, and one toggle per custom method from
 * PaymentMethods.custom(). Switching any method off first asks PaymentMethods.isTheLastOne. If it
 * is the last one, nothing is stored and refuse() warns and rebuilds, so the switch redraws from
 * stored state. The header's add button and a long press on a custom card open
 * PaymentMethodDialog. The dialog calls onChanged, which rebuilds the list because adding,
 * renaming or deleting a method changes which cards exist.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.payment_methods.PaymentMethod;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

/**
 * Which payment methods exist and which of them are switched on.
 *
 * <p>The built-in methods are toggled here; custom ones are added from the
 * header and edited with a long press. At least one method always stays on.
 */
public class NaciniPlacilaActivity extends CardMenuActivity {

    private static final String FALSE = "false";
    private static final String TRUE = "true";

    /**
     * Uses rebuild() rather than refresh(), because the dialog can add or remove cards, not just
     * change their values.
     */
    private final Runnable onChanged = new Runnable() {
        @Override
        public void run() {
            rebuild();
        }
    };

    @Override
    protected String screenTitle() {
        return "Načini plačil";
    }

    @Override
    protected List<CardItem> cards() {
        List<CardItem> cards = new ArrayList<CardItem>();
        cards.add(builtIn("Gotovinsko plačilo", "Gotovina", "NACINPLACILAGOTOVINA"));
        cards.add(builtIn("Plačilo s kartico", "Kartica", "NACINPLACILAKARTICA"));
        if (Licence.allows(LicensedModule.DOBAVNICA)) {
            cards.add(dobavnica());
        }
        for (final PaymentMethod custom : PaymentMethods.custom()) {
            cards.add(custom(custom));
        }
        return cards;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenHeader.withAdd(this, new Runnable() {
            @Override
            public void run() {
                PaymentMethodDialog.add(NaciniPlacilaActivity.this, onChanged);
            }
        });
    }

    /**
     * name is the method name used for the last-one check; key is the stored preference, which
     * holds "true" or "false". Switching on is always stored; switching off is checked first.
     */
    private CardItem builtIn(String title, final String name, final String key) {
        return CardItem.toggle(title,
                new CardItem.Switched() {
                    @Override
                    public boolean read() {
                        return PaymentMethods.isBuiltInOn(key);
                    }
                },
                new CardItem.OnSwitched() {
                    @Override
                    public void switched(boolean on) {
                        if (on) {
                            GPersistentString.Set(key, TRUE);
                            refresh();
                        } else if (PaymentMethods.isTheLastOne(name)) {
                            refuse();
                        } else {
                            GPersistentString.Set(key, FALSE);
                            refresh();
                        }
                    }
                });
    }

    private CardItem dobavnica() {
        List<CardItem> children = new ArrayList<CardItem>();
        children.add(builtIn("Vklopi dobavnico", "Dobavnica", "NACINPLACILADOBAVNICA"));
        // The signature toggle is usable only while the delivery-note method is on. It is re-read
        // through isBuiltInOn on each check, so it follows the toggle above it.
        children.add(StoredChoice.toggle("Vklopi podpis na dobavnici",
                "NACINPLACILAVKLOPIPODPIS", FALSE, TRUE, false)
                .withSubtitle("Kupec se ob izdaji dobavnice podpiše na zaslon")
                .enabledWhen(new CardItem.Enabled() {
                    @Override
                    public boolean read() {
                        return PaymentMethods.isBuiltInOn("NACINPLACILADOBAVNICA");
                    }
                }));
        return CardItem.group("Dobavnica", children);
    }

    private CardItem custom(final PaymentMethod method) {
        return CardItem.toggle(method.name,
                new CardItem.Switched() {
                    @Override
                    public boolean read() {
                        // Looks the method up by id instead of trusting the captured object, which
                        // keeps the values from when the card was built. A method that can no
                        // longer be found reads as off.
                        PaymentMethod current = PaymentMethods.find(method.id);
                        return current != null && current.enabled;
                    }
                },
                new CardItem.OnSwitched() {
                    @Override
                    public void switched(boolean on) {
                        // The same last-one rule as the built-in toggles. Switching on is never
                        // refused.
                        if (!on && PaymentMethods.isTheLastOne(method.name)) {
                            refuse();
                            return;
                        }
                        PaymentMethods.setEnabled(method.id, on);
                    }
                })
                .withSubtitle(subtitle(method))
                .withLongPress(new Runnable() {
                    @Override
                    public void run() {
                        // re-read: the method may have changed since this card was built
                        PaymentMethod current = PaymentMethods.find(method.id);
                        if (current != null) {
                            PaymentMethodDialog.edit(NaciniPlacilaActivity.this,
                                    current, onChanged);
                        }
                    }
                });
    }

    /**
     * In on-device mode only the edit hint is shown. Otherwise the export code is named: "K" shows
     * Kartica, and any other code shows Gotovina. A null code also shows Gotovina, because
     * "K".equals is called on the literal.
     */
    private static String subtitle(PaymentMethod method) {
        if (Provisioning.keepsDataOnDevice()) {
            return "Pridržite za urejanje";
        }
        String code = "K".equals(method.valriniaCode) ? "Kartica" : "Gotovina";
        return "V Valrinia kot " + code + " · pridržite za urejanje";
    }

    /**
     * Rebuilds after the warning so the refused switch is drawn again from the unchanged stored
     * value.
     */
    private void refuse() {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Opozorilo")
                .setMessage(PaymentMethodDialog.LAST_ONE)
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create());
        rebuild();
    }
}
