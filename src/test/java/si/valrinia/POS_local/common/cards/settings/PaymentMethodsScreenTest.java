/*
 * Robolectric tests drive the payment-methods screen through its cards and dialogs. They check
 * what lands in PaymentMethods and GPersistentString after each operator action. Custom methods
 * are added from the header button or ahead of time through PaymentMethods.add, renamed by a long
 * press, and switched by tapping their card. One test throws the built-in switches until cash is
 * refused, and checks that the stored value stays unchanged, that a dialog is showing and that the
 * switch shows checked again.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static si.valrinia.POS_local.common.cards.CardScreens.card;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.dialog;
import static si.valrinia.POS_local.common.cards.CardScreens.idle;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.press;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.type;

import android.content.DialogInterface;
import android.widget.Switch;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.payment_methods.PaymentMethod;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

/** "Načini plačil": built-in switches, custom methods and the last-one rule. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsScreenTest {

    @Before
    public void freshStores() {
        fresh();
    }

    @Test
    public void aCustomMethodIsAddedFromTheHeaderAndSwitchedOff() {
        NaciniPlacilaActivity screen = open(NaciniPlacilaActivity.class, null);

        // The header's add button opens the name dialog. The idle lets it show before type looks
        // for its field.
        screen.findViewById(R.id.screen_header_add).performClick();
        idle();
        type("Bon");
        press(DialogInterface.BUTTON_POSITIVE);

        // A new custom method is stored enabled and gets its own card at once.
        assertEquals(1, PaymentMethods.custom().size());
        PaymentMethod bon = PaymentMethods.custom().get(0);
        assertEquals("Bon", bon.name);
        assertTrue(bon.enabled);
        assertNotNull(card(screen, "Bon"));

        // Tapping the card of an enabled method switches it off.
        tap(screen, "Bon");
        assertEquals(false, PaymentMethods.find(bon.id).enabled);
    }

    @Test
    public void theLastMethodOnCannotBeSwitchedOff() {
        NaciniPlacilaActivity screen = open(NaciniPlacilaActivity.class, null);

        tap(screen, "Plačilo s kartico");
        // Switching card payment off stores the string "false".
        assertEquals("false", GPersistentString.Get("NACINPLACILAKARTICA"));
        // With no licence line for modules every module is allowed, the delivery note too.
        tap(screen, "Vklopi dobavnico");

        // Cash is refused here, so its stored value keeps the empty string that fresh left, and a
        // dialog explains the refusal.
        tap(screen, "Gotovinsko plačilo");
        assertEquals("", GPersistentString.Get("NACINPLACILAGOTOVINA"));
        assertTrue(dialog().isShowing());
        // The switch the operator threw shows the stored state again.
        assertTrue(switchOf(card(screen, "Gotovinsko plačilo")).isChecked());
    }

    @Test
    public void aLongPressRenamesACustomMethod() {
        // Added before the screen opens, so the first build of the list already has its card.
        PaymentMethods.add("Bon", "G");
        NaciniPlacilaActivity screen = open(NaciniPlacilaActivity.class, null);

        // A long press on a custom method's card opens the rename dialog with a text field.
        card(screen, "Bon").performLongClick();
        idle();
        type("Darilni bon");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Darilni bon", PaymentMethods.custom().get(0).name);
        assertNotNull(card(screen, "Darilni bon"));
    }

    @Test
    public void aNameInUseIsRefusedAndTheDialogStaysOpen() {
        PaymentMethods.add("Bon", "G");
        NaciniPlacilaActivity screen = open(NaciniPlacilaActivity.class, null);

        screen.findViewById(R.id.screen_header_add).performClick();
        idle();
        type("Bon");
        press(DialogInterface.BUTTON_POSITIVE);

        // The duplicate name leaves the dialog open and does not add a second method.
        assertTrue(dialog().isShowing());
        assertEquals(1, PaymentMethods.custom().size());
    }

    /**
     * Returns the first Switch found depth-first under the view, or null when there is none.
     */
    private static Switch switchOf(View view) {
        if (view instanceof Switch) {
            return (Switch) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = switchOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
