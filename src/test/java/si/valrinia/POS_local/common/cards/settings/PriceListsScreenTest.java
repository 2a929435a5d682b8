/*
 * Robolectric tests cover the price-list overview and the screen for a single list. Lists are
 * stored through PriceLists.put before CenikActivity opens with EXTRA_ID. Operator actions are
 * then made on cards and dialogs, and the results are read back from PriceLists, while only and
 * only(name) pick the stored list. The tests check refused input (empty name, percent out of
 * range, start after end), weekday storage, partner moves that need confirmation, deletion, and
 * the Slovene summary text from PriceListText.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.CardScreens.card;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.dialog;
import static si.valrinia.POS_local.common.cards.CardScreens.idle;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.pick;
import static si.valrinia.POS_local.common.cards.CardScreens.press;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.texts;
import static si.valrinia.POS_local.common.cards.CardScreens.type;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;
import si.valrinia.POS_local.pricing.PriceRule;

/** "Ceniki" and one price list: name, days, dates, partners, rules, delete. */
@RunWith(RobolectricTestRunner.class)
public class PriceListsScreenTest {

    @Before
    public void freshStores() {
        fresh();
    }

    @Test
    public void aNewListIsNamedSavedAndOpened() {
        CenikiActivity screen = open(CenikiActivity.class, null);

        screen.findViewById(R.id.screen_header_add).performClick();
        idle();
        // Surrounding spaces are typed on purpose, and the list is stored with the name trimmed.
        type("  Veleprodaja  ");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, PriceLists.all().size());
        PriceList list = PriceLists.all().get(0);
        assertEquals("Veleprodaja", list.name);
        // Saving a new list opens its own screen, with the new id in EXTRA_ID.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(list.id, started.getStringExtra(CenikActivity.EXTRA_ID));
        // A fresh list's card reads "0 pravil · 0 partnerjev".
        assertTrue(texts(card(screen, "Veleprodaja")).contains("0 pravil · 0 partnerjev"));
    }

    @Test
    public void aListSwitchedOffIsFlaggedOnTheListOfLists() {
        CenikActivity screen = openList(PriceLists.create("Poletje"));
        // Tapping the "Vklopljen" card switches the list off.
        tap(screen, "Vklopljen");
        assertFalse(only().enabled);

        // The overview is opened anew so that its cards are built from the stored, switched-off
        // list.
        CenikiActivity lists = open(CenikiActivity.class, null);
        assertTrue(texts(card(lists, "Poletje")).contains("Izklopljen"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        CenikiActivity screen = open(CenikiActivity.class, null);
        screen.findViewById(R.id.screen_header_add).performClick();
        idle();
        // A name of spaces only trims to empty. It is refused, and the dialog stays open.
        type("   ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertTrue(PriceLists.all().isEmpty());
    }

    @Test
    public void aDiscountRuleForAllArticlesIsAddedAndAnOutOfRangeOneRefused() {
        CenikActivity screen = openList(PriceLists.create("Akcija"));

        tap(screen, "Dodaj pravilo");
        pick(2); // Vsi artikli
        // 150 % is outside the accepted range, so nothing is stored and the same dialog stays for
        // another try.
        type("150");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertTrue(only().rules().isEmpty());

        // The second value is typed into the field of the dialog that is still open.
        type("35");
        press(DialogInterface.BUTTON_POSITIVE);
        PriceRule rule = only().rules().get(0);
        assertEquals("all", rule.scope);
        assertEquals(Integer.valueOf(35), rule.discountPct);
        // The rule's card shows the discount as "-35 %".
        assertTrue(texts(card(screen, "Vsi artikli")).contains("-35 %"));
    }

    @Test
    public void daysAllCheckedAreStoredAsNoLimit() {
        CenikActivity screen = openList(PriceLists.create("Vikend"));

        tap(screen, "Dnevi");
        // Rows 5 and 6 are Saturday and Sunday, because the summary then reads "sob, ned".
        pick(5);
        pick(6);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(card(screen, "Dnevi")).contains("sob, ned"));

        tap(screen, "Dnevi");
        // Rows 0 to 4 check the remaining days, so all seven are checked, and that is stored as 0
        // rather than as a full bit mask.
        for (int day = 0; day < 5; day++) {
            pick(day);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, only().weekdays);
    }

    @Test
    public void aStartAfterTheEndIsRefused() {
        PriceList list = PriceLists.create("Januar");
        // The end date is set before openList stores the list.
        list.validTo = "2026-01-31";
        CenikActivity screen = openList(list);

        tap(screen, "Velja od");
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // The DatePicker month is zero-based, so 1 is February. 15 February 2026 falls after the
        // 31 January end date, so it is refused.
        picker.updateDate(2026, 1, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("", only().validFrom());
        // The end date stays unchanged and is shown as "31. 1. 2026".
        assertTrue(texts(card(screen, "Velja do")).contains("31. 1. 2026"));
    }

    @Test
    public void aPartnerOnAnotherListMovesOnlyAfterConfirming() {
        PriceList other = PriceLists.create("Stari");
        other.partnerCodes().add("P1");
        // Stored so that P1 is already assigned to another list when the new one is opened.
        PriceLists.put(other);
        CenikActivity screen = openList(PriceLists.create("Novi"));

        tap(screen, "Dodaj partnerja");
        Intent pickPartner = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The partner picker is started with the pick flag. The test then answers it with the
        // chosen code as the operator's choice.
        assertTrue(pickPartner.getBooleanExtra("EXTRAPICKBUYERSACTIVITY", false));
        shadowOf(screen).receiveResult(pickPartner, Activity.RESULT_OK,
                new Intent().putExtra("EXTRACHOSENCODEBUYERSACTIVITY", "P1"));
        idle();
        // A partner held by another list is not taken at once, and a confirmation dialog appears
        // first.
        assertTrue(only("Novi").partnerCodes().isEmpty());

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("P1", only("Novi").partnerCodes().get(0));
        // After confirming, P1 belongs to the new list and is removed from the old one.
        assertTrue(only("Stari").partnerCodes().isEmpty());
    }

    @Test
    public void deletingTheListClosesItsScreen() {
        CenikActivity screen = openList(PriceLists.create("Odveč"));
        tap(screen, "Izbriši cenik");
        // Confirming the delete removes the list and finishes its screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PriceLists.all().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSummaryCountsInSlovenePluralsAndLeavesOutEveryDay() {
        PriceList list = PriceLists.create("X");
        list.rules().add(PriceRule.discount("all", "", 5));
        list.rules().add(PriceRule.discount("article", "A", 5));
        list.partnerCodes().add("P1");
        list.validFrom = "2026-01-01";
        list.timeFrom = "02:00";
        // Two rules give the dual form "2 pravili" and one partner gives "1 partner". With only a
        // start date the text is "od 1. 1. 2026". A start time with no end time shows as "02:00 –
        // 24:00", and weekdays of 0 add nothing.
        assertEquals("2 pravili · 1 partner · od 1. 1. 2026 · 02:00 – 24:00",
                PriceListText.summary(list));
        list.allBuyers = true;
        list.weekdays = PriceList.weekdayBit(1);
        // With allBuyers set, the partner count gives way to "vsi kupci". The weekday with bit 1
        // appears as "pon" after the dates.
        assertTrue(PriceListText.summary(list).startsWith("2 pravili · vsi kupci · od 1. 1. 2026 · pon"));
    }

    private static CenikActivity openList(PriceList list) {
        // Stored first, because the screen looks the list up by the id it receives.
        PriceLists.put(list);
        return open(CenikActivity.class, new Intent().putExtra(CenikActivity.EXTRA_ID, list.id));
    }

    private static PriceList only() {
        // Fails unless exactly one list is stored.
        assertEquals(1, PriceLists.all().size());
        return PriceLists.all().get(0);
    }

    private static PriceList only(String name) {
        for (PriceList list : PriceLists.all()) {
            if (list.name.equals(name)) {
                return list;
            }
        }
        // A missing name fails the test with the name in the message.
        throw new AssertionError("no list " + name);
    }
}
