/*
 * Holds four public string constants, each equal to its own name with the underscores removed; the
 * private constructor keeps the class from being instantiated.
 */
package si.valrinia.POS_local.command_buttons.buttons;

public final class NaciniPlacilaSettings {
    public static final String NACIN_PLACILA_GOTOVINA      = "NACINPLACILAGOTOVINA";
    public static final String NACIN_PLACILA_KARTICA       = "NACINPLACILAKARTICA";
    public static final String NACIN_PLACILA_VKLOPI_PODPIS = "NACINPLACILAVKLOPIPODPIS";
    public static final String NACIN_PLACILA_DOBAVNICA     = "NACINPLACILADOBAVNICA";

    private NaciniPlacilaSettings() {}
}
