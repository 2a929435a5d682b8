/*
 * Drives the FURS cards of a fiscalizing build's settings hub. Before a premise is stored,
 * Fiskalizacija starts FiscalizationActivity directly and without REFISCALIZE. Once
 * GPersistentFursData holds a premise id, the same tap starts nothing until the dialog's positive
 * button is pressed, and that starts the screen with REFISCALIZE true. Other tests check that an
 * inactive licence blocks the tap and which cards the function and till groups offer. fresh() runs
 * before each test.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.CardScreens.card;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.headings;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.press;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.texts;
import static si.valrinia.POS_local.common.cards.CardScreens.titles;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.fiscalization.FiscalizationActivity;

/** The FURS group of a fiscalizing build: registering and re-registering the premise. */
@RunWith(RobolectricTestRunner.class)
public class FursCardsTest {

    @Before
    public void freshStores() {
        fresh();
    }

    @Test
    public void aRegisteredPremiseIsReRegisteredOnlyAfterConfirming() {
        NastavitveActivity hub = open(NastavitveActivity.class, null);
        assertTrue(headings(hub).contains("FURS"));
        assertTrue(texts(card(hub, "Fiskalizacija")).contains("Poslovni prostor ni registriran"));
        tap(hub, "Fiskalizacija");
        Intent first = shadowOf(hub).getNextStartedActivity();
        // The first tap goes straight to fiscalization, with no dialog in between.
        assertTrue(first.getComponent().getClassName().equals(FiscalizationActivity.class.getName()));
        assertFalse(first.hasExtra("REFISCALIZE"));

        GPersistentFursData.Set("{\"business_premise_id\":\"PP1\"}");
        // The hub is refreshed after the stored data changes, so the card texts are rebuilt before
        // they are read. The closing card now names premise PP1.
        hub.refresh();
        assertTrue(texts(card(hub, "Zapiranje delovnega mesta"))
                .contains("Trajno zapre poslovni prostor PP1 pri FURS"));
        tap(hub, "Fiskalizacija");
        // A null intent here means the tap opened a confirmation instead of a screen.
        assertNull(shadowOf(hub).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(hub).getNextStartedActivity().getBooleanExtra("REFISCALIZE", false));
    }

    @Test
    public void aDeactivatedTillCannotRegister() {
        // With aktivna=ne in the licenca value, tapping Fiskalizacija starts no screen.
        GPersistentString.Set("licenca", "2026-01-01\naktivna=ne");
        NastavitveActivity hub = open(NastavitveActivity.class, null);
        tap(hub, "Fiskalizacija");
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void theFunctionAndTillGroupsOfferTheCardsOfAFiscalizingBuild() {
        NastavitveActivity hub = open(NastavitveActivity.class, null);
        List<String> functions = titles(FunkcijeCards.group(hub));
        assertTrue(functions.contains("Nastavitve EllyPOS"));
        // In this build the function group must not offer "Avtomatsko izvažanje".
        assertFalse(functions.contains("Avtomatsko izvažanje"));
        assertTrue(titles(NastavitveBlagajneCards.group(hub))
                .containsAll(Arrays.asList("Fiskalizacija", "Zapiranje delovnega mesta")));
    }
}
