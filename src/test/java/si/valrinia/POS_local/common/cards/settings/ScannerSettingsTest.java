/*
 * Tests for the scanner settings screen and the ScanningSpeed helper. The speed is stored both in
 * GGlobals.scaningSpeed and as the persistent string "scanningSpeed". The first test drives the
 * slider and the camera switch through CardScreens. The others call load, save and describe
 * directly to pin down clamping to 500–5000, the behaviour on unreadable input, and the naming of
 * speed bands.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static si.valrinia.POS_local.common.cards.CardScreens.card;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.texts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSeekBar;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;

import static org.robolectric.Shadows.shadowOf;

/** "Nastavitve skenerja" and the stored scanning speed. */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsTest {

    @Before
    public void freshStores() {
        // Resets the stores before each test so that stored speeds and camera flags do not carry
        // over between tests.
        fresh();
    }

    @Test
    public void theSliderStoresTheSpeedAndTheCameraSwitchHidesIt() {
        NastavitveSkeniranjaActivity screen = open(NastavitveSkeniranjaActivity.class, null);

        SeekBar slider = seekBar(card(screen, "Hitrost skeniranja"));
        // Slider progress is offset by 500 from the speed, so a progress of 2700 stands for 3200.
        slider.setProgress(3200 - 500);
        ShadowSeekBar shadow = shadowOf(slider);
        // setProgress alone does not store anything. The listener acts when tracking stops, so
        // that callback is fired by hand in place of a real touch.
        shadow.getOnSeekBarChangeListener().onStopTrackingTouch(slider);

        assertEquals(3200, GGlobals.scaningSpeed);
        assertEquals("3200", GPersistentString.Get("scanningSpeed"));
        // 3200 falls in the "Srednje" band of describe.
        assertTrue(texts(card(screen, "Hitrost skeniranja")).contains("Srednje"));

        // The first tap stores "IZKLOPI" and removes the speed and button cards. The second tap
        // brings the speed card back.
        tap(screen, "Kamera");
        assertEquals("IZKLOPI", GPersistentString.Get("kamera"));
        assertNull(card(screen, "Hitrost skeniranja"));
        assertNull(card(screen, "Skeniraj z gumbom"));
        tap(screen, "Kamera");
        assertNotNull(card(screen, "Hitrost skeniranja"));
    }

    @Test
    public void loadClampsAndKeepsTheSpeedOnAnUnreadableValue() {
        GGlobals.scaningSpeed = 1500;
        // "nekaj" cannot be parsed, so load leaves the earlier 1500 in place rather than resetting
        // it.
        GPersistentString.Set("scanningSpeed", "nekaj");
        ScanningSpeed.load();
        assertEquals(1500, GGlobals.scaningSpeed);

        // 100 is below the minimum, so load raises it to 500.
        GPersistentString.Set("scanningSpeed", "100");
        ScanningSpeed.load();
        assertEquals(500, GGlobals.scaningSpeed);

        // save clamps before storing: 9000 becomes "5000".
        ScanningSpeed.save(9000);
        assertEquals("5000", GPersistentString.Get("scanningSpeed"));
    }

    @Test
    public void speedsAreNamedInBandsOf900() {
        // Bands are 900 wide and start at 500. 1400 = 500 + 900 is still the first band and 1401
        // starts the second. 4101 lies past 4100 = 500 + 4·900, in the last band.
        assertEquals("Zelo hitro", ScanningSpeed.describe(1400));
        assertEquals("Hitro", ScanningSpeed.describe(1401));
        assertEquals("Zelo počasi", ScanningSpeed.describe(4101));
    }

    /**
     * Depth-first search of a view tree for the first SeekBar. It returns null for a null view,
     * for a leaf that is not a SeekBar, or for a group with none below it.
     */
    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
