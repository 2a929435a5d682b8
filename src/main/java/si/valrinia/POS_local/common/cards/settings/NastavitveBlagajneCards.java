/*
 * Builds the "Nastavitve blagajne" card group. It covers document preview, a report toggle,
 * printer selection, fiscal registration and premise closure, update checks, backup, and Excel
 * article import. Fiscal registration and premise closure are added only in the taxphone flavour,
 * and the import card only when permission and locks allow it. The fiscal cards compute their
 * subtitles from GPersistentFursData.GetOrNull() when drawn. A null result means no registration,
 * and a closed premise is reported before any registration date. openFiscalization uses
 * GPersistentFursData.Is() to choose between opening the form directly and confirming a
 * re-registration first.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.orders_full.fiscalization.FiscalizationActivity;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosure;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosureFlow;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.printing.printer.PrinterChooser;
import si.valrinia.POS_local.update.UpdateFlow;

/**
 * "Nastavitve blagajne" — printing, fiscalisation and maintenance.
 */
public final class NastavitveBlagajneCards {

    private NastavitveBlagajneCards() {
    }

    public static CardItem group(Activity host) {
        List<CardItem> items = new ArrayList<CardItem>();

        items.add(CardItem.does("Izgled dokumenta", new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(host, ADocumentRenderer.class);
                // The renderer is given an empty list under "contentToPrint", so the preview opens
                // without any document lines passed in.
                intent.putExtra("contentToPrint", new ArrayList<String>());
                host.startActivity(intent);
            }
        }));

        // The subtitle states the effect of this toggle: when off, the report prints only taxes
        // and totals.
        items.add(StoredChoice.toggle("Prikaži artikle na obračunu",
                "obracun_show_artikli", "false", "true", true)
                .withSubtitle("Izklopljeno natisne samo davke in seštevke"));

        items.add(CardItem.opens("Tiskalniki", new Runnable() {
            @Override public void run() {
                host.startActivity(new Intent(host, TiskalnikiNastavitveActivity.class));
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                // Read each time the card is drawn, so it reflects the printer chosen on the
                // Tiskalniki screen.
                return PrinterChooser.describeSelected();
            }
        }));

        if (Flavours.taxphone()) {
            items.add(CardItem.does("Fiskalizacija", new Runnable() {
                @Override public void run() {
                    openFiscalization(host);
                }
            }).withSubtitle(new CardItem.Subtitle() {
                @Override public String read() {
                    return describeRegistration();
                }
            }).withSubtitleColour(new CardItem.SubtitleColour() {
                @Override public int read() {
                    // Green only when persisted data exists and the premise is not closed. It
                    // returns 0 for an unregistered or closed premise.
                    return isRegisteredAndOpen() ? R.color.tina_green : 0;
                }
            }));
        }

        // -- Trajno zapiranje delovnega mesta -------------------------------
        if (Flavours.taxphone()) {
            items.add(CardItem.does("Zapiranje delovnega mesta", new Runnable() {
                @Override public void run() {
                    // The card only starts the closure flow, while its subtitle reports the
                    // current state through describeClosure.
                    PremiseClosureFlow.start(host);
                }
            }).withSubtitle(new CardItem.Subtitle() {
                @Override public String read() {
                    return describeClosure();
                }
            }));
        }

        items.add(CardItem.does("Posodobitve aplikacije", new Runnable() {
            @Override public void run() {
                UpdateFlow.checkManually(host);
            }
        }).withSubtitle("Trenutna različica 2.0.2-birobox"));

        items.add(CardItem.opens("Varnostno kopiranje", new Runnable() {
            @Override public void run() {
                host.startActivity(new Intent(host, VarnostnoKopiranjeActivity.class));
            }
        }));

        // Both conditions are checked when the group is built, so a later permission or lock
        // change shows up only after the menu is rebuilt.
        if (Permissions.allows(Permission.SIFRANTI) && SifrantLocks.current().canAddArticles()) {
            items.add(CardItem.opens("Uvoz artiklov iz Excela", new Runnable() {
                @Override public void run() {
                    host.startActivity(new Intent(host, UvozArtiklovActivity.class));
                }
            }).withSubtitle("Doda in posodobi artikle ter kategorije iz datoteke .xlsx"));
        }

        return CardItem.group("Nastavitve blagajne", items);
    }

    /**
     * Reads the persisted registration at the moment the text is drawn.
     */
    private static String describeRegistration() {
        // The checks run in order: no data, then closed, then registration time. For example, a
        // closed premise that also has a registration time is still shown as closed.
        FursFiscalData data = GPersistentFursData.GetOrNull();
        if (data == null) return "Poslovni prostor ni registriran";

        if (data.isClosed()) {
            return "Poslovni prostor " + data.getBusinessPremiseId()
                    + " zaprt · " + PremiseClosure.closedOn(data);
        }

        // A registeredAt of 0 is treated as no recorded time, so the text carries no date.
        if (data.getRegisteredAt() == 0L) return "Registrirano na FURS";

        // Formats in the device locale and default time zone. For example, a registeredAt of
        // 1700000000000 in UTC renders as "14.11.2023 22:13".
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        return "Registrirano na FURS · " + fmt.format(new Date(data.getRegisteredAt()));
    }

    private static boolean isRegisteredAndOpen() {
        FursFiscalData data = GPersistentFursData.GetOrNull();
        // Missing data counts as not registered, and a closed premise counts as not open.
        return data != null && !data.isClosed();
    }

    private static String describeClosure() {
        FursFiscalData data = GPersistentFursData.GetOrNull();
        if (data == null) return "Ni registriranega poslovnega prostora";
        // Closed takes priority, so the premise ID is shown only while the premise is still open.
        if (data.isClosed()) return "Zaprto " + PremiseClosure.closedOn(data);
        return "Trajno zapre poslovni prostor " + data.getBusinessPremiseId() + " pri FURS";
    }

    /**
     * Opens the fiscalisation form; if a premise is already registered, asks
     * first and then opens the form for re-registration.
     */
    private static void openFiscalization(final Activity host) {
        // When nothing is persisted, the form opens straight away without a confirmation dialog.
        if (!GPersistentFursData.Is()) {
            host.startActivity(new Intent(host, FiscalizationActivity.class));
            return;
        }

        // The dialog is built and created here, and DialogStyle.show displays it.
        DialogStyle.show(new AlertDialog.Builder(host)
                .setTitle("FISKALIZACIJA")
                .setMessage("Prostor za fiskalizacijo je že registriran!\n\n" +
                        "Ali želite spremeniti podatke in ponovno registrirati?")
                .setNegativeButton("Nazaj", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(host, FiscalizationActivity.class);
                        // Only the confirmed re-registration path sets REFISCALIZE to true. The
                        // first-registration path above starts the same activity without this
                        // extra.
                        i.putExtra("REFISCALIZE", true);
                        host.startActivity(i);
                    }
                })
                .create());
    }

}
