/*
 * Robolectric tests for the printer settings screen, driven through the CardScreens helpers, which
 * find cards by their heading text, tap them and pick entries in the dialog a tap opens. Each test
 * seeds GPersistentString values such as printerTip and printer, opens the screen, acts on its
 * cards and checks both the stored values and what the cards show. Bluetooth is faked through
 * Robolectric shadows: the default adapter is switched on and given bonded devices, and the
 * BLUETOOTH_CONNECT permission is granted on the shadow application where a test needs it.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.CardScreens.card;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.pick;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.texts;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/** "Tiskalniki": the type decides the cards; choosing the Bluetooth printer; a test print. */
@RunWith(RobolectricTestRunner.class)
public class PrintersScreenTest {

    @Before
    public void freshStores() {
        // Runs before every test so that each one starts from the state fresh() sets up, not from
        // values an earlier test stored.
        fresh();
    }

    @Test
    public void choosingBluetoothBringsItsCards() {
        // With the type set to "pax", the two Bluetooth-only cards are absent, as the next
        // assertions check.
        GPersistentString.Set("printerTip", "pax");
        TiskalnikiNastavitveActivity screen = open(TiskalnikiNastavitveActivity.class, null);
        assertNull(card(screen, "Stanje tiskalnika"));
        assertNull(card(screen, "Izberi tiskalnik"));

        tap(screen, "Tip tiskalnika");
        // The entry at position 3 of the type list is the one that stores "bluetooth". The
        // assertions after it show that the Bluetooth cards appear on the same open screen,
        // without reopening it.
        pick(3);

        assertEquals("bluetooth", GPersistentString.Get("printerTip"));
        assertNotNull(card(screen, "Izberi tiskalnik"));
        assertNotNull(card(screen, "Kodna stran"));
        tap(screen, "Stanje tiskalnika");
        // No printer address is stored yet, so the status card reports that no printer is chosen.
        assertTrue(texts(card(screen, "Stanje tiskalnika")).contains("Tiskalnik ni izbran"));
    }

    @Test
    public void thePrinterIsChosenOnceThePermissionIsGranted() {
        GPersistentString.Set("printerTip", "bluetooth");
        // The address given here is the value that gets stored as "printer". Together with the
        // name set below, it makes the label "Tiskalnik58 (00:11:22:33:44:55)".
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Tiskalnik58");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Exactly one bonded device is visible to the screen, and the adapter must report itself
        // as enabled.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        TiskalnikiNastavitveActivity screen = open(TiskalnikiNastavitveActivity.class, null);

        tap(screen, "Izberi tiskalnik");
        // The grant is set on the shadow first, so later permission checks pass. The result
        // callback is then delivered by hand with request code 100, as the system would do after
        // its dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // This picks from the device list that opens only after the permission result. The
        // assertions check that the device's address was stored and shown on the card.
        pick(1);

        assertEquals("00:11:22:33:44:55", GPersistentString.Get("printer"));
        assertTrue(texts(card(screen, "Izberi tiskalnik")).contains("Tiskalnik58 (00:11:22:33:44:55)"));
    }

    @Test
    public void aTestPrintReportsOnTheStatusCard() throws Exception {
        GPersistentString.Set("printerTip", "bluetooth");
        // The stored address matches the bonded device, and the permission is granted before the
        // screen opens, so the test print can go ahead without a request.
        GPersistentString.Set("printer", "00:11:22:33:44:55");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        TiskalnikiNastavitveActivity screen = open(TiskalnikiNastavitveActivity.class, null);

        tap(screen, "Preizkusni tisk");
        // The test print finishes off the calling thread, so BackupScreenTest.waitFor polls until
        // the status card's second text contains "ob ", the start of the time stamp.
        BackupScreenTest.waitFor(() -> texts(card(screen, "Stanje tiskalnika")).get(1).contains("ob "));

        // Reaching the status TextView depends on the card's nesting: the first child, then its
        // first child, then the second child of that. A change to the card layout breaks this
        // path.
        TextView status = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) card(screen, "Stanje tiskalnika"))
                .getChildAt(0)).getChildAt(0)).getChildAt(1);
        assertTrue(status.getText().toString().startsWith("Preizkusna stran natisnjena ob "));
        // Green text marks a successful print. The colour is resolved through ContextCompat, so
        // the check follows the theme's resource.
        assertEquals(ContextCompat.getColor(screen, R.color.tina_green), status.getCurrentTextColor());
    }
}
