/*
 * Tests for the settings hub, NastavitveActivity, whose cards either start another activity or
 * change a stored value in place. They check which group headings appear, which intents the cards
 * start, the code prompt for service mode, the values stored by till-screen choices, and that a
 * card disabled by another setting ignores taps until that setting changes. All actions go through
 * the CardScreens helpers on a hub opened after fresh().
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.CardScreens.card;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.headings;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.pick;
import static si.valrinia.POS_local.common.cards.CardScreens.press;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.texts;
import static si.valrinia.POS_local.common.cards.CardScreens.type;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;

/** The settings hub and the cards that act in place on it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    @Before
    public void freshStores() {
        // Resets the stores so that service mode and the till settings start unset in every test.
        fresh();
    }

    @Test
    public void hubShowsTheGroupsAndACardOpensItsScreen() {
        NastavitveActivity hub = open(NastavitveActivity.class, null);

        assertTrue(headings(hub).containsAll(java.util.Arrays.asList(
                "Šifranti", "Naprave", "Prodaja", "Zaslon blagajne", "Sistem")));
        // FURS is an empty group, so it is dropped, on builds that don't fiscalize.
        assertEquals(Flavours.taxphone(), headings(hub).contains("FURS"));
        // The version card reads its text from BuildConfig, so this assertion holds on any build.
        assertTrue(texts(card(hub, "Posodobitve aplikacije"))
                .contains("Trenutna različica " + BuildConfig.VERSION_NAME));

        tap(hub, "Tiskalniki");
        // getNextStartedActivity takes the intent off the shadow's queue, so each tap below is
        // checked against its own intent.
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(TiskalnikiNastavitveActivity.class.getName(), started.getComponent().getClassName());

        tap(hub, "Artikli");
        started = shadowOf(hub).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
        // The articles screen is started in its management mode through this boolean extra.
        assertTrue(started.getBooleanExtra("EXTRAMANAGEARTICLESACTIVITY", false));

        tap(hub, "Izgled dokumenta");
        started = shadowOf(hub).getNextStartedActivity();
        assertEquals(ADocumentRenderer.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void serviceModeNeedsTheCodeAndStaysOffWithoutIt() {
        NastavitveActivity hub = open(NastavitveActivity.class, null);

        // The tap only opens the code prompt, so service mode stays off until a valid code is
        // confirmed. The negative button cancels without turning it on.
        tap(hub, "Vklopi servisni način");
        assertFalse(ServiceMode.isOn());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ServiceMode.isOn());

        tap(hub, "Vklopi servisni način");
        // The accepted code is a date five days ahead, formatted as yyyyMMdd. Locale.ROOT keeps
        // the digits plain whatever the default locale is.
        Calendar in5 = Calendar.getInstance();
        in5.add(Calendar.DAY_OF_MONTH, 5);
        type(new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(in5.getTime()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ServiceMode.isOn());
        assertTrue(texts(card(hub, "Vklopi servisni način"))
                .contains("Vklopljen do odjave · artikle in partnerje lahko urejate"));

        // Off needs no code.
        tap(hub, "Vklopi servisni način");
        // Turning service mode off goes through the same card but asks for no code.
        assertFalse(ServiceMode.isOn());
    }

    @Test
    public void tillScreenChoicesAreStored() {
        NastavitveActivity hub = open(NastavitveActivity.class, null);

        tap(hub, "Število vrstic kategorij");
        // Entry 1 of the row-count list stores "2", and the card then shows it.
        pick(1);
        assertEquals("2", GPersistentString.Get("till_category_rows"));
        assertTrue(texts(card(hub, "Število vrstic kategorij")).contains("2"));

        tap(hub, "Prikaz dodatnih gumbov");
        pick(1); // Cena off
        // Only Cena was toggled in the multi-choice dialog, so Količina keeps its stored "true"
        // after confirming.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", GPersistentString.Get("till_show_cena"));
        assertEquals("true", GPersistentString.Get("till_show_kolicina"));
        // The card's second text summarises the buttons that are shown, and Cena is no longer
        // among them.
        assertFalse(texts(card(hub, "Prikaz dodatnih gumbov")).get(1).contains("Cena"));

        tap(hub, "Vklopi mize");
        assertEquals("true", GPersistentString.Get("till_hide_mize"));
    }

    @Test
    public void aDisabledCardIgnoresTaps() {
        // With "seznam" chosen, the ask-for-quantity card is disabled.
        GPersistentString.Set("till_iskanje_after_add", "seznam");
        NastavitveActivity hub = open(NastavitveActivity.class, null);

        tap(hub, "Po dodajanju vprašaj za količino");
        // The tap was ignored, so the value stays empty rather than "true". The card is drawn at
        // alpha 0.4 to show that it is disabled.
        assertEquals("", GPersistentString.Get("till_iskanje_ask_quantity"));
        assertEquals(0.4f, card(hub, "Po dodajanju vprašaj za količino").getAlpha(), 0.01f);

        tap(hub, "Po dodajanju artikla v iskanju");
        // Choosing entry 0 of the after-add setting moves away from "seznam", which enables the
        // quantity card. Its next tap then stores "true".
        pick(0);
        tap(hub, "Po dodajanju vprašaj za količino");
        assertEquals("true", GPersistentString.Get("till_iskanje_ask_quantity"));
    }
}
