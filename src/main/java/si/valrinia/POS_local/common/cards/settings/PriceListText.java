/*
 * Turns price lists and their rules into the short Slovene text used by the price-list screen and
 * its summary card. It also holds two small dialogs those screens share. summary joins the rule
 * count, the buyers, the dates, the weekdays and the hours with " · ", and leaves out any part
 * that is empty; dates, weekdays and hours supply those parts. target and category look names up
 * in the touchscreen sifrant store and the article map in GGlobals, so their answers follow
 * whatever those hold at call time. cents and parseCents convert between whole cents and the
 * comma-decimal form the operator sees.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.migration.Money;
import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceRule;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillCatalogue;

/** Shared words and joins for the price-list screen and its summary card. */
final class PriceListText {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PriceListText() {
    }

    /**
     * Monday first, in the same order as WEEKDAY_SHORT.
     */
    static final String[] WEEKDAY_NAMES = {
            "Ponedeljek", "Torek", "Sreda", "Četrtek", "Petek", "Sobota", "Nedelja"
    };

    /**
     * Read with index day - 1 in weekdays, so day 1 is "pon" and day 7 is "ned".
     */
    private static final String[] WEEKDAY_SHORT = {
            "pon", "tor", "sre", "čet", "pet", "sob", "ned"
    };

    /**
     * Callback of askName; it gets the trimmed, non-empty name, already cut to MAX_NAME_LENGTH.
     */
    interface OnName {
        void named(String name);
    }

    /** "4 pravila · 1 partner · 1. 1. 2026 – 31. 12. 2026 · pon, sre, pet · 02:00 – 08:00". */
    static String summary(PriceList list) {
        StringBuilder text = new StringBuilder();

        // Actions count as rules too, so 3 price rules and 1 action read "4 pravila".
        int rules = list.rules().size() + list.bundles().size();
        text.append(count(rules, "pravilo", "pravili", "pravila", "pravil"));
        text.append(" · ");

        // allBuyers takes precedence, so any stored partner codes are not counted when it is set.
        text.append(list.allBuyers ? "vsi kupci"
                : count(list.partnerCodes().size(), "partner", "partnerja", "partnerji", "partnerjev"));

        // Each optional part brings its own separator only when it has text; a weekday mask of 0
        // is skipped here instead of showing "Vsak dan".
        String dates = dates(list);
        if (!dates.isEmpty()) text.append(" · ").append(dates);
        if (list.weekdays != 0) text.append(" · ").append(weekdays(list.weekdays));
        String hours = hours(list);
        if (!hours.isEmpty()) text.append(" · ").append(hours);

        return text.toString();
    }

    /** Slovene plural: 1 pravilo, 2 pravili, 3-4 pravila, then pravil (5-20, 25, ...). */
    private static String count(int amount, String one, String two, String few, String many) {
        // Only the last two digits choose the word. So 101 gives "101 pravilo", 102 gives "102
        // pravili", 11 to 14 fall through to the many form, and 0 gives "0 pravil".
        int last2 = amount % 100;
        String word;
        if (last2 == 1) {
            word = one;
        } else if (last2 == 2) {
            word = two;
        } else if (last2 == 3 || last2 == 4) {
            word = few;
        } else {
            word = many;
        }
        // Locale.ROOT keeps the number in plain ASCII digits.
        return String.format(Locale.ROOT, "%d %s", amount, word);
    }

    /** "pon, sre, pet" for a weekday mask, or "Vsak dan" when left empty. */
    static String weekdays(int mask) {
        if (mask == 0) return "Vsak dan";

        StringBuilder text = new StringBuilder();
        // Days are walked 1 to 7 against PriceList.weekdayBit, so the output is always
        // Monday-first; a mask holding days 1, 3 and 5 gives "pon, sre, pet".
        for (int day = 1; day <= 7; day++) {
            if ((PriceList.weekdayBit(day) & mask) == 0) continue;
            if (text.length() > 0) text.append(", ");
            text.append(WEEKDAY_SHORT[day - 1]);
        }
        return text.toString();
    }

    /** "02:00 – 08:00" when a daily window is set, or "" for all day. */
    static String hours(PriceList list) {
        // The window counts as all day only when both ends are empty.
        if (list.timeFrom().isEmpty() && list.timeTo().isEmpty()) return "";

        // A missing end is shown as open. Only timeTo "08:00" gives "00:00 – 08:00", and only
        // timeFrom "22:00" gives "22:00 – 24:00".
        String from = list.timeFrom().isEmpty() ? "00:00" : list.timeFrom();
        String to = list.timeTo().isEmpty() ? "24:00" : list.timeTo();
        return from + " – " + to;
    }

    /** "1. 1. 2026 – 31. 12. 2026", "od ...", "do ..." or "" when no dates are set. */
    static String dates(PriceList list) {
        // A start alone gives "od 1. 1. 2026", an end alone gives "do 31. 12. 2026", and both give
        // the range.
        if (list.validFrom().isEmpty() && list.validTo().isEmpty()) return "";
        if (list.validTo().isEmpty()) return "od " + date(list.validFrom());
        if (list.validFrom().isEmpty()) return "do " + date(list.validTo());
        return date(list.validFrom()) + " – " + date(list.validTo());
    }

    /** "1. 1. 2026" from an ISO "2026-01-01". */
    static String date(String iso) {
        // Text that is not exactly 10 characters is returned as given, and null becomes "". The
        // dash positions are not checked: the digits at 0-4, 5-7 and 8-10 are parsed. parseInt
        // drops leading zeros, so "2026-01-01" becomes "1. 1. 2026"; non-digits there return the
        // input unchanged.
        if (iso == null || iso.length() != 10) return iso == null ? "" : iso;
        try {
            int year = Integer.parseInt(iso.substring(0, 4));
            int month = Integer.parseInt(iso.substring(5, 7));
            int day = Integer.parseInt(iso.substring(8, 10));
            return day + ". " + month + ". " + year;
        } catch (NumberFormatException ignored) {
            return iso;
        }
    }

    /** Human name of a rule's target: "Kategorija Pijača", "Vsi artikli" or the article name. */
    static String target(PriceRule rule) {
        // Delegates to the string form so that actions, which carry the same scope and target, get
        // the same naming.
        return target(rule.scope, rule.target());
    }

    static String target(String scope, String target) {
        // Scope "all" ignores the target.
        if ("all".equals(scope)) {
            return "Vsi artikli";
        }

        if ("category".equals(scope)) {
            // The sifrant is loaded on every call. A missing store or an id it no longer lists
            // gives "Kategorija, ki je ni več" instead of null.
            TouchscreenSifrant sifrant = TouchscreenSifrantStore.load();
            if (sifrant != null && sifrant.getCategories() != null && target != null) {
                for (SifrantCategory category : sifrant.getCategories()) {
                    if (category != null && target.equals(category.getId())) {
                        return "Kategorija " + category.getName();
                    }
                }
            }
            return "Kategorija, ki je ni več";
        }

        // Any scope other than "all" or "category" is treated as an article code. A null map or an
        // unknown code shows the code followed by "(ni v šifrantu)".
        Row article = GGlobals.articleBySifra == null
                ? null : GGlobals.articleBySifra.get(target);
        if (article == null) return target + " (ni v šifrantu)";
        return TillCatalogue.nameOf(article);
    }

    /** An action as "2+1". */
    static String shortValue(BundleRule rule) {
        // payQty 2 and freeQty 1 give "2+1".
        return rule.payQty + "+" + rule.freeQty;
    }

    /** "8,50 €" or "-35 %": the line-right value of a price rule. */
    static String shortValue(PriceRule rule) {
        // A fixed price shows as euros; otherwise the discount shows, so 35 becomes "-35 %".
        if (rule.isFixedPrice()) return cents(rule.priceCents) + " €";
        return "-" + rule.discountPct + " %";
    }

    /** 850 as "8,50". */
    static String cents(long valueCents) {
        // BigDecimal.valueOf(850, 2) is 8.50; toPlainString avoids exponent form, and the dot
        // becomes a comma, giving "8,50".
        return BigDecimal.valueOf(valueCents, 2).toPlainString().replace('.', ',');
    }

    /** A price typed by the operator, or null when it is not a usable amount. */
    static Long parseCents(String entered) {
        // Blank text, text Money.parseDecimal cannot read, and negative amounts all give null;
        // zero is accepted.
        if (entered == null || entered.trim().isEmpty()) return null;
        if (Money.parseDecimal(entered) == null) return null;
        long cents = Money.parseToCents(entered);
        return cents < 0 ? null : cents;
    }

    /** Resolve a category id to the category, or null when the sifrant no longer has it. */
    static SifrantCategory category(String id) {
        // Same lookup as target. A missing store, a null category list or a null id gives null.
        TouchscreenSifrant sifrant = TouchscreenSifrantStore.load();
        if (sifrant == null || sifrant.getCategories() == null || id == null) return null;

        for (SifrantCategory category : sifrant.getCategories()) {
            if (category != null && id.equals(category.getId())) return category;
        }
        return null;
    }

    /** Longest name a price list may have. */
    static final int MAX_NAME_LENGTH = 40;

    /** One-field dialog for a name; empty names are refused, long ones cut to MAX_NAME_LENGTH. */
    static void askName(Activity activity, String title, String current, final OnName onName) {
        // No orientation is set, so the single field sits in a horizontal LinearLayout, padded
        // away from the dialog edges.
        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(48, 24, 48, 0);

        final EditText name = new EditText(activity);
        name.setHint("Ime, npr. Veleprodaja");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setSingleLine(true);
        name.setText(current);
        // Puts the cursor after the pre-filled name.
        name.setSelection(name.getText().length());
        layout.addView(name, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The Save button gets a null listener here and its real listener after showing. This lets
        // a refused name keep the dialog open instead of having the button close it at once.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("Shrani", null)
                .setNegativeButton("Prekliči", null)
                .create();
        // getButton only returns the button once the dialog is shown, so this call must come
        // before the listener is attached.
        DialogStyle.show(dialog);

        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input counts as empty; the error appears on the field and the
                // dialog stays open.
                String entered = name.getText().toString().trim();
                if (entered.isEmpty()) {
                    name.setError("Vpišite ime.");
                    return;
                }
                // The name is cut silently after trimming, so 45 typed characters are stored as
                // the first 40.
                if (entered.length() > MAX_NAME_LENGTH) {
                    entered = entered.substring(0, MAX_NAME_LENGTH);
                }
                // The dialog closes before the callback runs.
                dialog.dismiss();
                onName.named(entered);
            }
        });
    }

    /**
     * Shows a message with a single OK button; no callback runs when it closes.
     */
    static void warn(Activity activity, String message) {
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle("Opozorilo")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create());
    }

}
