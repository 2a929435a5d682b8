package si.valrinia.POS_local.printing.printer.utils;

import java.text.Normalizer;

/**
 * Letters with diacritics (šumniki) for printers that lack them.
 */
public final class Utils {

    private Utils() {}

    /** The base letter of a letter with a diacritic (č → c, Š → S, đ → d); any other char as it is. */
    public static char toSicnik(char c) {
        if (c == 'đ') return 'd';
        if (c == 'Đ') return 'D';
        String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        return base.isEmpty() ? c : base.charAt(0);
    }

    public static String RemoveSumniks(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            out.append(toSicnik(text.charAt(i)));
        }
        return out.toString();
    }
}
