package si.valrinia.POS_local.common.touchscreen_sifrant;

import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;

/**
 * The own-touchscreen-layout switch, stored as "1" when on and "" when off.
 */
public class OwnTouchscreenLayout {

    public static final String PREF = "PREF_TOUCHSCREEN_OWN_LAYOUT";

    public static boolean isOn() {
        // Only exactly "1" means on; null or any other value means off.
        return "1".equals(GPersistentString.Get(PREF));
    }

    public static void turnOn() {
        GPersistentString.Set(PREF, "1");
    }

    /** The stored value verbatim. */
    public static String stored() {
        return GPersistentString.Get(PREF);
    }

    /** Put back what stored() captured; anything but "1" turns it off. */
    public static void restore(String value) {
        // The value is normalised to "1" or "", so no third state is ever stored.
        GPersistentString.Set(PREF, "1".equals(value) ? "1" : "");
    }

    /** The result of turning the own layout off. */
    public enum Outcome { DONE, NONE_ON_SERVER, FAILED }

    /**
     * Fetch the server layout, merge it with the local touchscreen, store the
     * result and turn the switch off.
     */
    public static Outcome adoptShared(IDataAccessor dac) {
        TouchscreenSifrantSync.ServerLayout server = TouchscreenSifrantSync.fetch(dac);
        // Absence is checked before the read result. In both early returns the local store and the
        // switch stay as they are.
        if (server.isAbsent()) return Outcome.NONE_ON_SERVER;
        if (!server.wasRead()) return Outcome.FAILED;
        // The merged layout is saved before the switch goes off, so if saving throws, the switch
        // stays on.
        TouchscreenSifrantStore.save(
                TouchscreenSifrantMerger.merge(server.layout, GPersistentTouchscreen.Get()));
        GPersistentString.Set(PREF, "");
        return Outcome.DONE;
    }

    /**
     * Upload the local layout to the server and turn the switch off. Returns
     * FAILED if nothing could be uploaded; the switch is left untouched then.
     */
    public static Outcome publishOwn(IDataAccessor dac) {
        if (dac == null) return Outcome.FAILED;
        try {
            // This overwrites the server copy. Any exception returns FAILED with the switch still
            // on.
            dac.UploadWithOverwrite("touchscreen_sifrant.json",
                    TouchscreenSifrantStore.serialize(TouchscreenSifrantStore.load()));
        } catch (Exception e) {
            return Outcome.FAILED;
        }
        // The switch goes off only after a successful upload.
        GPersistentString.Set(PREF, "");
        return Outcome.DONE;
    }
}
