/*
 * Tests for the UPN QR and EllyPOS settings screens. Text values go through a typed dialog: the
 * IBAN is validated before it is stored, and codes and secrets are trimmed or normalised. The
 * trigger payment method is picked from the custom payment methods, and when none exist the card
 * opens the payment-methods screen instead. After methods are added through PaymentMethods.add,
 * rebuild() redraws the cards on the open screen.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.CardScreens.card;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.pick;
import static si.valrinia.POS_local.common.cards.CardScreens.press;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.texts;
import static si.valrinia.POS_local.common.cards.CardScreens.type;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.upn_qr.UpnQrSettings;

/** "UPN QR na računu" and "Nastavitve EllyPOS": checked and plain stored values. */
@RunWith(RobolectricTestRunner.class)
public class UpnQrAndEllyposScreensTest {

    @Before
    public void freshStores() {
        fresh();
    }

    @Test
    public void theIbanIsCheckedThenStoredNormalised() {
        UpnQrNastavitveActivity screen = open(UpnQrNastavitveActivity.class, null);

        tap(screen, "IBAN prejemnika");
        // This IBAN differs from the accepted one below only in its last digit. It fails the
        // check, so nothing is stored.
        type("SI56 1910 0000 0123 439");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", GPersistentString.Get("upn_qr_iban"));

        tap(screen, "IBAN prejemnika");
        type("si56 1910 0000 0123 438");
        press(DialogInterface.BUTTON_POSITIVE);
        // The accepted value is stored upper-cased and with its spaces removed.
        assertEquals("SI56191000000123438", GPersistentString.Get("upn_qr_iban"));
        assertTrue(texts(card(screen, "IBAN prejemnika")).contains("SI56191000000123438"));

        tap(screen, "Koda namena");
        type(" othr ");
        press(DialogInterface.BUTTON_POSITIVE);
        // " othr " is trimmed and upper-cased to "OTHR".
        assertEquals("OTHR", UpnQrSettings.purposeCode());
    }

    @Test
    public void theTriggerMethodIsChosenFromTheCustomMethods() {
        UpnQrNastavitveActivity screen = open(UpnQrNastavitveActivity.class, null);
        tap(screen, "Način plačila za UPN QR");
        // No custom payment method exists yet, so the card opens NaciniPlacilaActivity rather than
        // a list.
        assertEquals(NaciniPlacilaActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        PaymentMethods.add("Nakazilo", "G");
        screen.rebuild();
        // Adding a method does not choose it: the card keeps prompting until one is picked.
        assertTrue(texts(card(screen, "Način plačila za UPN QR")).contains("Izberite način plačila."));
        assertFalse(texts(card(screen, "Način plačila za UPN QR")).contains("Nakazilo"));

        tap(screen, "Način plačila za UPN QR");
        // The added method is the first entry of the list.
        pick(0);
        assertEquals("Nakazilo", UpnQrSettings.triggerMethod());
        assertTrue(texts(card(screen, "Način plačila za UPN QR")).contains("Nakazilo"));
    }

    @Test
    public void ellyposValuesAreStoredAndTheSecretHidden() {
        EllyposNastavitveActivity screen = open(EllyposNastavitveActivity.class, null);

        tap(screen, "ECR Secret");
        type("  tajno  ");
        press(DialogInterface.BUTTON_POSITIVE);
        // The secret is trimmed before it is stored, and the card never displays it.
        assertEquals("tajno", GPersistentString.Get("ECR_SECRET"));
        assertFalse(texts(card(screen, "ECR Secret")).contains("tajno"));

        tap(screen, "Omogoči integracijo z EllyPOS");
        assertEquals("true", GPersistentString.Get("INTEGRACIJA_ELLYPOS"));

        PaymentMethods.add("Bon", "K");
        screen.rebuild();
        tap(screen, "Način plačila za EllyPOS");
        // Here entry 1 of the list holds the added "Bon", as the assertion shows.
        pick(1);
        assertEquals("Bon", EllyPaySettings.triggerMethod());
    }
}
