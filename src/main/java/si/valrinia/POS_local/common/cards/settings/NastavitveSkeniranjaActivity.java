/*
 * Builds the camera-scanning settings. A camera toggle is stored under "kamera" as VKLOPI or
 * IZKLOPI. Only while the camera is on, the screen adds a toggle for scanning on a button and a
 * scan-speed slider. Because those two cards depend on the camera state, switching the camera
 * calls onCameraSwitched, which always rebuilds the list. On the M3-SL10 model it also warns when
 * the camera is switched off. cameraIsOn() is public so other settings cards can read the same
 * stored state.
 */
package si.valrinia.POS_local.common.cards.settings;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Camera scanning settings.
 *
 * <p>Switching the camera off on a device whose scanner is built in warns
 * that scanning has to be enabled in the device settings.
 */
public class NastavitveSkeniranjaActivity extends CardMenuActivity {

    private static final String KEY_CAMERA = "kamera";
    private static final String ON = "VKLOPI";
    private static final String OFF = "IZKLOPI";
    /**
     * Compared exactly with GGlobals.deviceModel to find the device whose scanner is built in.
     */
    private static final String SCANNER_IS_THE_DEVICE = "M3-SL10";

    @Override
    protected String screenTitle() {
        return "Nastavitve skenerja";
    }

    @Override
    protected List<CardItem> cards() {
        List<CardItem> cards = new ArrayList<CardItem>();

        cards.add(StoredChoice.toggle("Kamera", KEY_CAMERA, OFF, ON, true, new Runnable() {
            @Override
            public void run() {
                onCameraSwitched();
            }
        }));

        // Only shown when the camera scans.
        if (cameraIsOn()) {
            cards.add(StoredChoice.toggle("Skeniraj z gumbom",
                    "kameramode", "VEDNO", "GUMB", false)
                    .withSubtitle("Sicer skenira ves čas"));
            // The range is 500 to 5000, with the ends labelled "Hitro" and "Počasi". The current
            // position comes from GGlobals.scaningSpeed, and each new value goes to
            // ScanningSpeed.save.
            cards.add(CardItem.slider("Hitrost skeniranja", 500, 5000,
                    "Hitro", "Počasi",
                    new CardItem.SliderLabel() {
                        @Override
                        public String of(int value) {
                            return ScanningSpeed.describe(value);
                        }
                    },
                    new CardItem.Selection() {
                        @Override
                        public int read() {
                            return GGlobals.scaningSpeed;
                        }
                    },
                    new CardItem.OnChosen() {
                        @Override
                        public void chosen(int value) {
                            ScanningSpeed.save(value);
                        }
                    }));
        }
        return cards;
    }

    /**
     * Any stored value other than exactly IZKLOPI counts as on.
     */
    public static boolean cameraIsOn() {
        return !GPersistentString.Get(KEY_CAMERA).equals(OFF);
    }

    private void onCameraSwitched() {
        // The warning needs both conditions: the camera is now off and the model matches. The
        // rebuild runs either way, to add or remove the speed cards.
        if (!cameraIsOn() && GGlobals.deviceModel.equals(SCANNER_IS_THE_DEVICE)) {
            DialogStyle.show(new AlertDialog.Builder(this)
                    .setTitle("Opozorilo")
                    .setMessage("Za nadaljnjo uporabo aplikacije v nastavitvah naprave "
                            + "omogočite skeniranje!")
                    .setPositiveButton("OK", null)
                    .create());
        }
        rebuild();
    }
}
