/*
 * Starts each kiosk screen directly and checks its work. The welcome screen starts an order or
 * refuses one without a data host, the menu fills KioskCart, upsell offers extra items once, and
 * the payment sends a cash order file to the server. The tests also cover the done screen, the
 * picture cache and the kiosk settings. KioskCart is reached through static calls and outlives any
 * one activity, so it is cleared before and after every test. Views are found by walking the
 * content tree for text prefixes or view types.
 */
package si.valrinia.POS_local.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.common.cards.CardScreens;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.till.TillFixture;

/**
 * The kiosk's jobs, each screen started directly (the login's licence check comes before them):
 * welcome, menu and cart, upsell, and a cash order sent to the data host.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /**
     * This key creates the server account and builds the data accessor, and it is also used to
     * read back uploaded files.
     */
    private static final String KEY = "12345678_geslo";
    private FileStoreServer server;

    @Before
    public void logIn() throws Exception {
        TillFixture.logIn(true);
        KioskCart.forget();
        server = FileStoreServer.start();
        server.createAccount(KEY);
        // The accessor's callback installs it directly as the shared instance.
        new BiroboxDataAccessor(KEY, DataAccessorSingleton::setInstance);
    }

    @After
    public void stop() {
        // server is null when setUp failed before starting it, so the check keeps teardown from
        // throwing over the real failure.
        if (server != null) server.stop();
        KioskCart.forget();
        TillFixture.logOut();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first TextView whose text starts with prefix, with buttons
     * matching as TextViews. It ignores visibility and returns null when nothing matches, so
     * chained calls throw NullPointerException on a missing view.
     */
    private static TextView text(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Depth-first search for the first view of the given type, checking the root itself first. It
     * returns null if there is none.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void startOpensTheMenuWithAnEmptyCart() throws Exception {
        // A leftover item in the cart must be cleared just by opening the welcome screen.
        KioskCart.add("101");
        KioskActivity welcome = Robolectric.buildActivity(KioskActivity.class).setup().get();
        assertTrue(KioskCart.isEmpty());
        text(content(welcome), "Začni naročilo").performClick();
        assertEquals(KioskMenuActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheDataHostTheKioskTakesNoOrders() {
        // With no data accessor, the welcome screen shows the unavailable message and hides the
        // start button with GONE. text() still finds the button because it ignores visibility.
        DataAccessorSingleton.setInstance(null);
        KioskActivity welcome = Robolectric.buildActivity(KioskActivity.class).setup().get();
        assertNotNull(text(content(welcome), "Kiosk trenutno ne sprejema naročil.\nNi povezave z Birokratom."));
        assertEquals(View.GONE, text(content(welcome), "Začni naročilo").getVisibility());
    }

    @Test
    public void cardsFillTheCartAndStepsChangeTheQuantity() {
        KioskMenuActivity menu = Robolectric.buildActivity(KioskMenuActivity.class).setup().get();
        View root = content(menu);
        // The pay button stays disabled while the cart is empty.
        assertFalse(text(root, "Na plačilo").isEnabled());
        // The first card of the first grid adds article 101, and "+" raises its quantity to 2,
        // which the cart line then shows.
        first(root, GridLayout.class).getChildAt(0).performClick();
        text(root, "+").performClick();

        List<KioskCart.Item> items = KioskCart.items();
        assertEquals("101", items.get(0).code);
        assertEquals(2, items.get(0).quantity);
        assertNotNull(text(root, "2 kos · 2,40 €"));
        text(root, "Na plačilo").performClick();
        assertEquals(KioskPaymentActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Two steps down from 2 remove the item completely rather than leaving a line with
        // quantity 0.
        text(root, "−").performClick();
        text(root, "−").performClick();
        assertTrue(KioskCart.isEmpty());
    }

    @Test
    public void aTriggerCategoryOffersTheSuggestedOnesOnce() {
        // Upsell is switched on with Pijače as the trigger category and Sladice as the suggested
        // one. The first card belongs to a trigger category, so adding it shows the offer.
        GPersistentString.Set(KioskSettings.UPSELL, KioskSettings.UPSELL_ON);
        GPersistentString.Set(KioskSettings.UPSELL_TRIGGERS, "Pijače");
        GPersistentString.Set(KioskSettings.UPSELL_SUGGESTS, "Sladice");
        KioskMenuActivity menu = Robolectric.buildActivity(KioskMenuActivity.class).setup().get();
        first(content(menu), GridLayout.class).getChildAt(0).performClick();

        View offer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(text(offer, "Želite še kaj zraven?"));
        // Dodaj adds one suggested item, article 201.
        text(offer, "Dodaj").performClick();
        assertEquals(1, KioskCart.quantityOf("201"));

        // After the offer is dismissed, a second click on a trigger card must open no new dialog.
        // The latest dialog is therefore still the dismissed one, and it is not showing.
        ShadowDialog.getLatestDialog().dismiss();
        first(content(menu), GridLayout.class).getChildAt(0).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCashOrderIsSentToTheCounterWithItsNumber() throws Exception {
        // A cash order for one item is sent. The done screen receives number 101, and one file
        // named with that number lands under Kiosk_narocila.
        KioskCart.add("3830001");
        KioskPaymentActivity payment = Robolectric.buildActivity(KioskPaymentActivity.class).setup().get();
        text(content(payment), "Gotovina").performClick();
        TestSupport.waitFor("the done screen", () -> shadowOf(payment).peekNextStartedActivity() != null);

        Intent done = shadowOf(payment).getNextStartedActivity();
        assertEquals(KioskDoneActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(101, done.getIntExtra("number", 0));
        String file = server.files(KEY).get(0);
        assertTrue(file, file.startsWith("Kiosk_narocila/") && file.endsWith("-Kiosk_101.json"));
        String json = new String(server.get(KEY, file), StandardCharsets.UTF_8);
        // The JSON must carry the article code and cash payment. The cart is emptied, and the
        // number is kept in kioskcfg_last_number.
        assertTrue(json, json.contains("\"ArticleCode\":\"101\"") && json.contains("\"Payment\":\"Gotovina\""));
        assertTrue(KioskCart.isEmpty());
        assertEquals("101", GPersistentString.Get("kioskcfg_last_number"));
    }

    @Test
    public void theGuestCannotLeaveWhileACashOrderIsBeingSent() throws Exception {
        KioskCart.add("3830001");
        KioskPaymentActivity payment = Robolectric.buildActivity(KioskPaymentActivity.class).setup().get();
        text(content(payment), "Gotovina").performClick();
        // Nazaj pressed while the cash order is still being sent must not close the payment
        // screen. Waiting for the done screen then shows the send still completes.
        text(content(payment), "Nazaj").performClick();

        assertFalse(payment.isFinishing());
        TestSupport.waitFor("the done screen", () -> shadowOf(payment).peekNextStartedActivity() != null);
    }

    @Test
    public void theDoneScreenShowsTheNumberAndGoesBackToTheStart() throws Exception {
        KioskCart.add("201");
        // forCash builds the done screen's intent from the order number and a message, and the
        // screen shows both.
        Intent intent = KioskDoneActivity.forCash(RuntimeEnvironment.getApplication(), 105, "Tiskalnik ni izbran.");
        KioskDoneActivity done = Robolectric.buildActivity(KioskDoneActivity.class, intent).setup().get();
        assertNotNull(text(content(done), "105"));
        assertNotNull(text(content(done), "Tiskalnik ni izbran."));

        // Končano clears the cart and returns to the welcome screen.
        text(content(done), "Končano").performClick();
        assertTrue(KioskCart.isEmpty());
        assertEquals(KioskActivity.class.getName(),
                shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void picturesOnTheDataHostAreCachedForTheMenu() {
        // These bytes are stored on the server under the name the menu uses for category PIJ's
        // picture.
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        server.put(KEY, "Kiosk_slike/" + KioskImageNames.category("PIJ", 1000), png);

        // sync reports success, and the local picture directory then holds exactly that one file
        // name.
        assertTrue(KioskImageStore.sync(RuntimeEnvironment.getApplication(), DataAccessorSingleton.getInstance()));
        assertEquals(Arrays.asList(KioskImageNames.category("PIJ", 1000)),
                Arrays.asList(KioskImageStore.dir(RuntimeEnvironment.getApplication()).list()));
    }

    @Test
    public void aListingThatIsNotJsonKeepsTheCachedPictures() throws Exception {
        // A cached picture already exists locally. The accessor's Search throws
        // JsonSyntaxException, and its empty callback leaves the shared accessor untouched.
        File cached = new File(KioskImageStore.dir(RuntimeEnvironment.getApplication()), KioskImageNames.category("PIJ", 1000));
        Files.write(cached.toPath(), new byte[] {1});
        IDataAccessor garbled = new BiroboxDataAccessor(KEY, accessor -> { }) {
            @Override
            public ArrayList<String> Search(String directory, String filter) {
                throw new JsonSyntaxException("not JSON");
            }
        };

        // A failed listing makes sync return false without deleting the cached picture.
        assertFalse(KioskImageStore.sync(RuntimeEnvironment.getApplication(), garbled));
        assertTrue(cached.isFile());
    }

    @Test
    public void kioskSettingsChangeTheWelcomeAndRaiseAShortIdleTime() {
        // Each setting is changed by tapping its card, typing into the dialog and confirming with
        // the positive button.
        KioskNastavitveActivity settings = CardScreens.open(KioskNastavitveActivity.class, new Intent());
        CardScreens.tap(settings, "Pozdrav na začetnem zaslonu");
        CardScreens.type("Dobrodošli");
        CardScreens.press(DialogInterface.BUTTON_POSITIVE);
        CardScreens.tap(settings, "Preklic neaktivnega naročila (sekunde)");
        CardScreens.type("5");
        CardScreens.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Dobrodošli", KioskSettings.welcome());
        // The entered 5 seconds is stored as 15, so a shorter idle time is raised to that value,
        // while the welcome text is shown as entered.
        assertEquals(15, KioskSettings.idleSeconds());
        KioskActivity welcome = Robolectric.buildActivity(KioskActivity.class).setup().get();
        assertNotNull(text(content(welcome), "Dobrodošli"));
    }
}
