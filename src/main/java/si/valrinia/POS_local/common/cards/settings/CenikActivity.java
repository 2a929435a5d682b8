/*
 * Edits one stored price list, found by the id in the launching intent, as a card menu of
 * settings, partners and rules. Every handler looks the list up again through list() and does
 * nothing if it is gone. It then changes fields, saves with PriceLists.put and calls refresh() or
 * rebuild(). rebuild() is used where cards are added or removed: the partner group is shown or
 * hidden, or partners or rules change. Partners and articles are picked in other activities
 * started for a result, and their codes come back through onActivityResult. Rule editing is handed
 * to PriceRuleDialog, which calls onChanged when done.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;
import si.valrinia.POS_local.pricing.PriceRule;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;

/**
 * Uredi en cenik: ime, veljavnost, partnerje in pravila po artiklih.
 */
public class CenikActivity extends CardMenuActivity {

    /**
     * Intent extra key for the price list id. CenikiActivity sets it when opening this screen, and
     * list() reads it on every lookup.
     */
    public static final String EXTRA_ID = "CENIK_ID";
    /**
     * Request codes that tell the partner picker and the article picker apart in onActivityResult.
     */
    private static final int REQUEST_PARTNER = 5240;
    private static final int REQUEST_ARTICLE = 5241;

    /**
     * Given to PriceRuleDialog so that adding or editing a rule rebuilds the cards, because each
     * rule is its own card.
     */
    private final Runnable onChanged = new Runnable() {
        @Override public void run() { rebuild(); }
    };

    @Override
    protected String screenTitle() {
        // Falls back to a fixed title when the id is unknown or the list was deleted.
        PriceList list = list();
        return list == null ? "Cenik" : list.name;
    }

    @Override
    protected List<CardItem> cards() {
        List<CardItem> list = new ArrayList<>();
        // With no list behind the id, the screen shows no cards at all, so the later calls to
        // list() in partnerCards() and rules() always find one.
        if (list() == null) {
            return list;
        }
        list.add(CardItem.group("Cenik", settings()));
        // A list for all buyers has no partner group; the "all buyers" toggle rebuilds so this
        // group appears or disappears.
        if (!list().allBuyers) {
            list.add(CardItem.group("Partnerji", partnerCards()));
        }
        list.add(CardItem.group("Pravila", rules()));
        list.add(CardItem.does("Izbriši cenik", new Runnable() {
            @Override public void run() { confirmDelete(); }
        }).withSubtitle("Že izdani računi ohranijo cene, po katerih so bili izdani."));
        return list;
    }

    private List<CardItem> settings() {
        List<CardItem> list = new ArrayList<>();
        list.add(CardItem.toggle("Vklopljen", new CardItem.Switched() {
                    @Override public boolean read() {
                        PriceList list = list();
                        return list != null && list.enabled;
                    }
                }, new CardItem.OnSwitched() {
                    @Override public void switched(boolean on) {
                        PriceList list = list();
                        if (list == null) {
                            return;
                        }
                        list.enabled = on;
                        PriceLists.put(list);
                    }
                }));
        list.add(CardItem.does("Ime", new Runnable() {
                    @Override public void run() {
                        PriceList list = list();
                        if (list == null) {
                            return;
                        }
                        PriceListText.askName(CenikActivity.this, "Ime cenika", list.name,
                                new PriceListText.OnName() {
                                    @Override public void named(String name) {
                                        PriceList list = list();
                                        if (list == null) {
                                            return;
                                        }
                                        list.name = name;
                                        PriceLists.put(list);
                                        refresh();
                                    }
                                });
                    }
                }).withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        PriceList list = list();
                        return list == null ? "" : list.name;
                    }
                }));
        list.add(CardItem.toggle("Velja za vse kupce", new CardItem.Switched() {
                    @Override public boolean read() {
                        PriceList list = list();
                        return list != null && list.allBuyers;
                    }
                }, new CardItem.OnSwitched() {
                    @Override public void switched(boolean on) {
                        PriceList list = list();
                        // Returns early when the value is unchanged, which avoids a needless save
                        // and rebuild.
                        if (list == null || list.allBuyers == on) {
                            return;
                        }
                        list.allBuyers = on;
                        // Turning "all buyers" on drops every partner code, so turning it off
                        // later starts with an empty partner list.
                        if (on) {
                            list.partnerCodes().clear();
                        }
                        PriceLists.put(list);
                        // rebuild() and not refresh(), because the partner group in cards()
                        // depends on allBuyers.
                        rebuild();
                    }
                }).withSubtitle("Tudi brez izbranega kupca. Kupcu s svojim cenikom velja, "
                        + "kjer njegov cenik za artikel nima pravila."));
        list.add(dateCard("Velja od", true));
        list.add(dateCard("Velja do", false));
        list.add(timeCard("Ura od", true));
        list.add(timeCard("Ura do", false));
        list.add(CardItem.does("Dnevi", new Runnable() {
                    @Override public void run() { pickWeekdays(); }
                }).withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        PriceList list = list();
                        return list == null ? "" : PriceListText.weekdays(list.weekdays);
                    }
                }));
        return list;
    }

    private CardItem timeCard(String title, final boolean from) {
        return CardItem.does(title, new Runnable() {
            @Override public void run() { pickTime(from); }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                PriceList list = list();
                if (list == null) {
                    return "";
                }
                String time = from ? list.timeFrom() : list.timeTo();
                // An empty stored time means no limit for that end.
                return time.isEmpty() ? "Brez omejitve" : time;
            }
        });
    }

    private void pickTime(final boolean from) {
        PriceList list = list();
        if (list == null) {
            return;
        }
        String time = from ? list.timeFrom() : list.timeTo();
        // With no stored time, the picker starts at 00:00 for "from" and 23:00 for "to".
        int hour = from ? 0 : 23;
        int minute = 0;
        // Only an "HH:MM" string is parsed: characters 0–1 are the hour and 3–4 the minute, so
        // "07:30" gives 7 and 30. Any other form, or digits that fail to parse, keeps the default
        // start position.
        if (time.length() == 5) {
            try {
                hour = Integer.parseInt(time.substring(0, 2));
                minute = Integer.parseInt(time.substring(3, 5));
            } catch (NumberFormatException ignored) {
            }
        }
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override public void onTimeSet(TimePicker view, int hour, int minute) {
                // Stored as a zero-padded 24-hour string, so hour 7 and minute 5 become "07:05".
                // This is the same form that pickTime parses.
                setTime(from, String.format(Locale.ROOT, "%02d:%02d", hour, minute));
            }
        }, hour, minute, true);
        // The neutral button stores an empty string, which clears the limit for that end.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Brez omejitve",
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        setTime(from, "");
                    }
                });
        dialog.show();
    }

    private void setTime(boolean from, String time) {
        PriceList list = list();
        if (list == null) {
            return;
        }
        // Builds the resulting pair first, so the check sees the end that was just picked together
        // with the unchanged other end.
        String timeFrom = from ? time : list.timeFrom();
        String timeTo = from ? list.timeTo() : time;
        // Only identical non-empty times are refused. Two empty times pass, and a "from" later
        // than "to" is not checked here.
        if (!timeFrom.isEmpty() && timeFrom.equals(timeTo)) {
            PriceListText.warn(this, "Ura \"od\" in ura \"do\" sta enaki.");
            return;
        }
        list.timeFrom = timeFrom;
        list.timeTo = timeTo;
        PriceLists.put(list);
        refresh();
    }

    /** Vsi obkljukani dnevi se shranijo kot 0. */
    private void pickWeekdays() {
        PriceList list = list();
        if (list == null) {
            return;
        }
        // Index 0..6 holds days 1..7. A stored mask of 0 shows no day ticked, even though 0 is
        // also the value saved for all days.
        final boolean[] checked = new boolean[7];
        for (int day = 1; day <= 7; day++) {
            checked[day - 1] = list.weekdays != 0 && list.hasWeekday(day);
        }
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Dnevi")
                .setMultiChoiceItems(PriceListText.WEEKDAY_NAMES, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which,
                                    boolean on) {
                                // Ticks only change this array; nothing is stored unless "Shrani"
                                // is pressed.
                                checked[which] = on;
                            }
                        })
                .setPositiveButton("Shrani", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        PriceList list = list();
                        if (list == null) {
                            return;
                        }
                        // The mask is built from PriceList.weekdayBit for each ticked day.
                        int mask = 0;
                        for (int day = 1; day <= 7; day++) {
                            if (checked[day - 1]) {
                                mask |= PriceList.weekdayBit(day);
                            }
                        }
                        // With nothing ticked, the mask also stays 0, so an empty selection saves
                        // the same value as ticking every day.
                        list.weekdays = mask == 127 ? 0 : mask;
                        PriceLists.put(list);
                        refresh();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    // --- Partnerji ---

    private List<CardItem> partnerCards() {
        List<CardItem> list = new ArrayList<>();
        // Each assigned partner becomes a compact card showing its name from the buyer register;
        // tapping it asks whether to remove the partner.
        for (final String code : list().partnerCodes()) {
            list.add(CardItem.does(partnerName(code), new Runnable() {
                        @Override public void run() { confirmRemovePartner(code); }
                    })
                    .compact());
        }
        list.add(CardItem.does("Dodaj partnerja", new Runnable() {
            @Override public void run() {
                // Opens the buyer register for a result; the chosen code is handled under
                // REQUEST_PARTNER in onActivityResult.
                Intent intent = new Intent(CenikActivity.this, BuyersActivity.class);
                intent.putExtra("EXTRAPICKBUYERSACTIVITY", true);
                startActivityForResult(intent, REQUEST_PARTNER);
            }
        }).withSubtitle(list().partnerCodes().isEmpty()
                ? "Noben partner – cenik se ne uporablja" : "Izberi iz šifranta partnerjev"));
        return list;
    }

    // --- Pravila ---

    /** Obstoječa pravila in ob njih »Dodaj pravilo«. */
    private List<CardItem> rules() {
        List<CardItem> list = new ArrayList<>();
        for (final PriceRule rule : list().rules()) {
            // Scope and target are captured instead of the rule object. A tap then looks up the
            // current rule with ruleFor and opens nothing if that rule has since been removed.
            final String scope = rule.scope;
            final String target = rule.target();
            list.add(CardItem.does(PriceListText.target(rule), new Runnable() {
                        @Override public void run() {
                            PriceList list = list();
                            PriceRule found = list == null ? null : list.ruleFor(scope, target);
                            if (found != null) {
                                PriceRuleDialog.edit(CenikActivity.this, list.id, found, onChanged);
                            }
                        }
                    }).withValue(PriceListText.shortValue(rule))
                    .compact());
        }
        // Bundle rules get the same treatment as price rules: they are found again by scope and
        // target on each tap and edited through editBundle.
        for (final BundleRule rule : list().bundles()) {
            final String scope = rule.scope;
            final String target = rule.target();
            list.add(CardItem.does(PriceListText.target(scope, target), new Runnable() {
                        @Override public void run() {
                            PriceList list = list();
                            BundleRule found = list == null
                                    ? null : list.bundleFor(scope, target);
                            if (found != null) {
                                PriceRuleDialog.editBundle(CenikActivity.this, list.id, found,
                                        onChanged);
                            }
                        }
                    }).withValue(PriceListText.shortValue(rule))
                    .compact());
        }
        list.add(CardItem.does("Dodaj pravilo", new Runnable() {
            @Override public void run() {
                // The extra Runnable lets the add dialog open the article picker; the chosen
                // article code returns under REQUEST_ARTICLE and goes to
                // PriceRuleDialog.forArticle.
                PriceRuleDialog.add(CenikActivity.this, list().id, onChanged,
                        new Runnable() {
                            @Override public void run() {
                                Intent intent = new Intent(CenikActivity.this, ArticleActivity.class);
                                intent.putExtra("EXTRAPICKARTICLESACTIVITY", true);
                                startActivityForResult(intent, REQUEST_ARTICLE);
                            }
                        });
            }
        }).withSubtitle("Za artikel, kategorijo ali vse artikle"));
        return list;
    }

    private CardItem dateCard(String title, final boolean from) {
        return CardItem.does(title, new Runnable() {
            @Override public void run() { pickDate(from); }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override public String read() {
                PriceList list = list();
                if (list == null) {
                    return "";
                }
                String date = from ? list.validFrom() : list.validTo();
                // Dates are stored as strings, and an empty one means no limit; non-empty dates
                // are formatted for display by PriceListText.date.
                return date.isEmpty() ? "Brez omejitve" : PriceListText.date(date);
            }
        });
    }

    private void pickDate(final boolean from) {
        PriceList list = list();
        if (list == null) {
            return;
        }
        String date = from ? list.validFrom() : list.validTo();
        // Starts from the current day when no valid date is stored.
        Calendar calendar = Calendar.getInstance();
        // Only a ten-character "YYYY-MM-DD" string is parsed, from characters 0–3, 5–6 and 8–9.
        // One is taken off the month because Calendar months start at 0.
        if (date.length() == 10) {
            try {
                calendar.set(Integer.parseInt(date.substring(0, 4)),
                        Integer.parseInt(date.substring(5, 7)) - 1,
                        Integer.parseInt(date.substring(8, 10)));
            } catch (NumberFormatException ignored) {
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, int year, int month, int day) {
                // The month is shifted back to 1-based. With zero padding every date has the same
                // width, so setDate can order dates by string comparison.
                setDate(from, String.format(Locale.ROOT, "%04d-%02d-%02d",
                        year, month + 1, day));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Brez omejitve",
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        setDate(from, "");
                    }
                });
        dialog.show();
    }

    private void setDate(boolean from, String date) {
        PriceList list = list();
        if (list == null) {
            return;
        }
        String validFrom = from ? date : list.validFrom();
        String validTo = from ? list.validTo() : date;
        // A plain string compare is enough for the fixed-width dates. Equal dates pass, so the
        // list can be valid for a single day, and a check is made only when both ends are set.
        if (!validFrom.isEmpty() && !validTo.isEmpty() && validFrom.compareTo(validTo) > 0) {
            PriceListText.warn(this, "Datum \"velja od\" je za datumom \"velja do\".");
            return;
        }
        list.validFrom = validFrom;
        list.validTo = validTo;
        PriceLists.put(list);
        refresh();
    }

    // --- Izbire ---

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that returns no data, is ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_ARTICLE) {
            String code = data.getStringExtra("EXTRACHOSENSIFRAARTICLESACTIVITY");
            PriceList list = list();
            if (list != null && code != null && !code.isEmpty()) {
                PriceRuleDialog.forArticle(this, list.id, code, onChanged);
            }
        } else if (requestCode == REQUEST_PARTNER) {
            final String code = data.getStringExtra("EXTRACHOSENCODEBUYERSACTIVITY");
            PriceList list = list();
            // Nothing happens for a missing or empty code, or for a partner already on this list.
            if (list == null || code == null || code.isEmpty() || list.hasPartner(code)) {
                return;
            }
            // If another price list already holds this partner, the user must confirm the move
            // before the partner is added here.
            PriceList other = PriceLists.ofPartner(code);
            if (other == null) {
                addPartner(code);
            } else {
                DialogStyle.show(new AlertDialog.Builder(this)
                        .setTitle(partnerName(code))
                        .setMessage("Partner je na ceniku \"" + other.name
                                + "\". Ga prestavim na ta cenik?")
                        .setPositiveButton("Prestavi", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                addPartner(code);
                            }
                        })
                        .setNegativeButton("Prekliči", null)
                        .create());
            }
        }
    }

    private void addPartner(String code) {
        PriceList list = list();
        if (list == null) {
            return;
        }
        // The new partner needs its own card, so the screen is rebuilt rather than refreshed.
        list.partnerCodes().add(code);
        PriceLists.put(list);
        rebuild();
    }

    private void confirmRemovePartner(final String code) {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle(partnerName(code))
                .setMessage("Odstranim partnerja s cenika? Spet bo kupoval po cenah iz šifranta.")
                .setPositiveButton("Odstrani", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        PriceList list = list();
                        if (list == null) {
                            return;
                        }
                        // Removing a partner also removes its card, hence the rebuild.
                        list.partnerCodes().remove(code);
                        PriceLists.put(list);
                        rebuild();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /** Vrstice šifranta kupcev, ki ga hrani EntryActivity; prva vrstica se preskoči. */
    private static List<Row> partners() {
        // Reads the buyer register held in a static field of EntryActivity. If any part of it is
        // null, the list is empty and partnerName falls back to the raw code.
        List<Row> list = new ArrayList<>();
        if (EntryActivity.fetchAndStoreSifrant == null
                || EntryActivity.fetchAndStoreSifrant.sifrantKupcev == null
                || EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows == null) {
            return list;
        }
        List rows = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
        for (int i = 1; i < rows.size(); i++) {
            Row row = (Row) rows.get(i);
            // Rows need at least two columns, because partnerName reads column 0 as the code and
            // column 1 as the name.
            if (row != null && row.columns != null && row.columns.size() > 1) {
                list.add(row);
            }
        }
        return list;
    }

    private static String partnerName(String code) {
        // A linear scan of the register on every call, and partnerCards calls this for each
        // partner. Codes are compared after trimming.
        for (Row row : partners()) {
            if (code.equals(row.columns.get(0).getValue().trim())) {
                return row.columns.get(1).getValue().trim();
            }
        }
        return code;
    }

    private void confirmDelete() {
        // The list is captured when the dialog opens, so the delete uses that id even if the
        // lookup would change later.
        final PriceList list = list();
        if (list == null) {
            return;
        }
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Izbriši cenik")
                .setMessage("Izbrišem cenik \"" + list.name
                        + "\"? Partnerji na njem bodo spet kupovali po cenah iz šifranta.")
                .setPositiveButton("Izbriši", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        PriceLists.delete(list.id);
                        // The activity closes after deleting, since there is nothing left to edit;
                        // CenikiActivity rebuilds in onResume.
                        finish();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    private PriceList list() {
        // Each call is a fresh lookup. It returns whatever PriceLists.find gives for the id, which
        // is checked for null everywhere.
        return PriceLists.find(getIntent().getStringExtra(EXTRA_ID));
    }
}
