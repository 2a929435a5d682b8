package si.valrinia.POS_local.obracun;

import android.content.Context;

import java.util.ArrayList;

import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.DocumentPreviewText;

/**
 * Sestavi besedilo obračuna: naslov, vrstice za tisk in besedilo za predogled
 * ({@link DocumentPreviewText}).
 */
public final class ZObracunText {

    /** Širina vrstice (32 stolpcev). */
    private static final int WIDTH = 32;

    /**
     * Static helpers only.
     */
    private ZObracunText() {}

    /** Glava obračuna: "Z Obračun št.: N" ali "X Obračun" za id 0. */
    public static String headerLine(Obracun obracun) {
        // Id 0 marks the X report; this is the same rule the formatter uses to omit the closing
        // section.
        return (obracun.getId() == 0)
                ? "X Obračun"
                : "Z Obračun št.: " + obracun.getNumber();
    }

    /** Vrstice dokumenta obračuna. */
    public static ArrayList<String> lines(Context context, Obracun obracun,
                                          FursFiscalData fursData) throws Exception {
        // The width is fixed at 32 for both preview and printing.
        return new ZObracunFormatter(WIDTH, fursData).Format(context, obracun, headerLine(obracun));
    }

    /** Celoten obračun kot besedilo za predogled. */
    public static String of(Context context, Obracun obracun, FursFiscalData fursData) throws Exception {
        ArrayList<String> lines = lines(context, obracun, fursData);
        // Only IllegalStateException falls back to the raw lines; other exceptions propagate to
        // the caller.
        try {
            return DocumentPreviewText.of(new DocumentComposerWrapper().compose(lines));
        } catch (IllegalStateException ignored) {
            // Če kompozicija ni mogoča, prikaži nesestavljene vrstice.
            return DocumentPreviewText.of(lines);
        }
    }
}
