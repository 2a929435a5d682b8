/*
 * Builds the FURS group for the settings screen. A build that does not fiscalize gets the group
 * with no children, and the settings screen drops such a group. Otherwise the group has a
 * fiscalization entry and a premise-closure entry, plus a test-issuing toggle when TestIssuing
 * allows it. The subtitles and the colour are callbacks that read GPersistentFursData when they
 * are painted, not when the group is built. So after registering or closing the premise elsewhere,
 * they show the new state.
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
import si.valrinia.POS_local.common.DeactivatedTill;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.orders_full.fiscalization.FiscalizationActivity;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosure;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosureFlow;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

/**
 * The FURS card.
 *
 * <p>The same entry both registers and re-registers the business premise; a
 * re-registration is confirmed first.
 */
public final class FursCards {

    private FursCards() {
    }

    public static CardItem group(final Activity host) {
        List<CardItem> children = new ArrayList<CardItem>();
        // An empty group is returned instead of null, because the caller always calls
        // getChildren() on the result.
        if (!Flavours.taxphone()) {
            return CardItem.group("FURS", children);
        }

        children.add(CardItem.does("Fiskalizacija", new Runnable() {
            @Override
            public void run() {
                openFiscalization(host);
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                return describeRegistration();
            }
        }).withSubtitleColour(new CardItem.SubtitleColour() {
            @Override
            public int read() {
                // Green only while a premise record exists and is not closed. With no record, or a
                // closed premise, 0 is returned.
                return isRegisteredAndOpen() ? R.color.tina_green : 0;
            }
        }));

        // Stored under PREF_FURS_TEST_ISSUING as "NE" or "DA". The card only exists while
        // TestIssuing.isAllowed() holds at build time.
        if (TestIssuing.isAllowed()) {
            children.add(StoredChoice.toggle("Testno izdajanje računov (TEST-TEST)",
                    "PREF_FURS_TEST_ISSUING", "NE", "DA", false));
        }

        children.add(CardItem.does("Zapiranje delovnega mesta", new Runnable() {
            @Override
            public void run() {
                PremiseClosureFlow.start(host);
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                return describeClosure();
            }
        }));

        return CardItem.group("FURS", children);
    }

    /** The registration state, with the registration time when it is known. */
    private static String describeRegistration() {
        // The checks run in order: no record, then closed, then registered. A closed premise
        // therefore shows its closure, never its registration time.
        FursFiscalData data = GPersistentFursData.GetOrNull();
        if (data == null) {
            return "Poslovni prostor ni registriran";
        }
        if (data.isClosed()) {
            return "Poslovni prostor " + data.getBusinessPremiseId()
                    + " zaprt · " + PremiseClosure.closedOn(data);
        }
        // A registration time of 0 means it is not known, so only the plain text is shown.
        if (data.getRegisteredAt() == 0L) {
            return "Registrirano na FURS";
        }
        // Otherwise the stored millisecond time is formatted as day.month.year hour:minute in the
        // device locale.
        return "Registrirano na FURS · " + new SimpleDateFormat("dd.MM.yyyy HH:mm",
                Locale.getDefault()).format(new Date(data.getRegisteredAt()));
    }

    private static boolean isRegisteredAndOpen() {
        FursFiscalData data = GPersistentFursData.GetOrNull();
        return data != null && !data.isClosed();
    }

    /**
     * Same three states as describeRegistration, worded for the closing entry. An open premise
     * names the id that would be closed.
     */
    private static String describeClosure() {
        FursFiscalData data = GPersistentFursData.GetOrNull();
        if (data == null) {
            return "Ni registriranega poslovnega prostora";
        }
        if (data.isClosed()) {
            return "Zaprto " + PremiseClosure.closedOn(data);
        }
        return "Trajno zapre poslovni prostor " + data.getBusinessPremiseId() + " pri FURS";
    }

    /**
     * DeactivatedTill.blocks is checked first, so a blocked device never reaches either the
     * registration screen or the confirmation.
     */
    private static void openFiscalization(final Activity host) {
        if (DeactivatedTill.blocks(host)) {
            return;
        }
        // With no stored registration, the fiscalization screen opens directly. With one, the user
        // must confirm before re-registering.
        if (!GPersistentFursData.Is()) {
            host.startActivity(new Intent(host, FiscalizationActivity.class));
            return;
        }
        DialogStyle.show(new AlertDialog.Builder(host)
                .setTitle("FISKALIZACIJA")
                .setMessage("Prostor za fiskalizacijo je že registriran!\n\nAli želite spremeniti "
                        + "podatke in ponovno registrirati?")
                .setNegativeButton("Nazaj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(host, FiscalizationActivity.class);
                        // The extra is set only on this confirmed path, so FiscalizationActivity
                        // can tell a re-registration from a first one.
                        intent.putExtra("REFISCALIZE", true);
                        host.startActivity(intent);
                    }
                })
                .create());
    }
}
