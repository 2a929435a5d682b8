package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The article fields the import understands.
 *
 * <p>Everything is matched by its header caption, folded: accents, case, surrounding
 * white space, non-breaking spaces, asterisks and anything from an opening parenthesis
 * on are ignored. Columns that match none of these are skipped.
 */
public enum ArticleColumn {

    /**
     * Accepted spellings must already be folded, because matching compares them by equals against
     * folded text; the caption itself is not matched.
     */
    CODE("Šifra artikla", "sifra artikla", "sifra"),

    NAME("Naziv", "naziv", "ime artikla", "ime"),

    /** Price including VAT. */
    PRICE("Cena z davkom", "cena z davkom", "cena z ddv", "cena", "mpc"),

    /** The VAT rate. */
    TAX_RATE("Davek", "davek", "ddv", "stopnja ddv", "davcna stopnja"),

    BARCODE("Barkoda", "barkoda", "crtna koda", "ean"),

    /** The unit of measure. */
    UNIT("EM", "em", "enota mere", "enota"),

    /** The category. */
    CATEGORY("Kategorija", "kategorija");

    /** Printed back to the operator who is fixing the file. */
    public final String caption;

    private final String[] accepted;

    ArticleColumn(String caption, String... accepted) {
        this.caption = caption;
        this.accepted = accepted;
    }

    /** The column a header cell names, or {@code null} if it names none of ours. */
    public static ArticleColumn forCaption(String cell) {
        String folded = fold(cell);
        // A blank header cell never names a column.
        if (folded.isEmpty()) return null;
        // Constants are tried in declaration order, and the first one that lists the folded text
        // wins.
        for (ArticleColumn column : values()) {
            for (String acceptedCaption : column.accepted) {
                if (acceptedCaption.equals(folded)) return column;
            }
        }
        return null;
    }

    static String fold(String text) {
        if (text == null) return "";
        // A parenthesis starts a gloss on the caption; drop it.
        int gloss = text.indexOf('(');
        if (gloss >= 0) text = text.substring(0, gloss);
        text = text.replace("*", "").replace('\u00A0', ' ');
        // NFD splits "Š" into "S" plus a combining mark, which \p{M} removes; "Šifra" becomes
        // "Sifra".
        text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
