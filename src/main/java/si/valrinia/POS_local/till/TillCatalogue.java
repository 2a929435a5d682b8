package si.valrinia.POS_local.till;

import java.math.BigDecimal;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantMerger;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Look-ups in the imported article code list and the touchscreen layout, by article code
 * ({@code Šifra artikla}) or barcode.
 */
public final class TillCatalogue {

    private TillCatalogue() {
    }

    /** The catalogue "Cena z davkom" of the article; null when the article is unknown or has no readable price. */
    public static BigDecimal defaultPrice(String code) {
        String price = column(article(code), "Cena z davkom");
        if (price.trim().isEmpty()) return null;
        try {
            return GGlobals.parseItemPrice(price.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The name of the touchscreen category holding the article, or "" when none does. */
    public static String categoryOf(String code) {
        if (code == null) return "";
        String sifra = sifraOf(code.trim());
        TouchscreenSifrant sifrant = TouchscreenSifrantStore.load();
        if (sifrant == null || sifrant.getCategories() == null) return "";
        for (SifrantCategory category : sifrant.getCategories()) {
            if (category == null || category.getTiles() == null) continue;
            for (SifrantTile tile : category.getTiles()) {
                if (tile == null || tile.getCode() == null) continue;
                String tileCode = tile.getCode().trim();
                // A tile may be keyed by the article's barcode.
                if (tileCode.equals(code.trim()) || sifraOf(tileCode).equals(sifra)) {
                    return category.getName() == null ? "" : category.getName();
                }
            }
        }
        return "";
    }

    /** The article code of the article with barcode {@code code}, else {@code code} itself. */
    public static String sifraOf(String code) {
        return TouchscreenSifrantMerger.canonicalCodeOf(code);
    }

    /** The "Naziv" of an article row. */
    public static String nameOf(Row article) {
        return column(article, "Naziv").trim();
    }

    /** The article by code, else by barcode; null when neither is known. */
    private static Row article(String code) {
        if (code == null) return null;
        String key = code.trim();
        Row row = GGlobals.articleBySifra == null ? null : GGlobals.articleBySifra.get(key);
        if (row == null && GGlobals.articleByBarkoda != null) row = GGlobals.articleByBarkoda.get(key);
        return row;
    }

    /** A column of an article row by its caption; "" when the row or column is missing. */
    private static String column(Row article, String caption) {
        if (article == null || GGlobals.sifrantArtiklovHeaderRow == null) return "";
        try {
            String value = OrderListHelper.GetValue_ByColumnName(article, GGlobals.sifrantArtiklovHeaderRow, caption);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
