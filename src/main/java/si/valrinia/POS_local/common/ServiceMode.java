package si.valrinia.POS_local.common;

/**
 * Service mode, on until the next login. It is the same flag as
 * {@link ServiceModeDialog#isServiceModeActive}, so both entries agree.
 */
public class ServiceMode {

    public static boolean isOn() {
        return ServiceModeDialog.isServiceModeActive;
    }

    public static void switchOn() {
        ServiceModeDialog.isServiceModeActive = true;
    }

    public static void switchOff() {
        ServiceModeDialog.isServiceModeActive = false;
    }
}
