/*
 * Holds mutable process-wide state in static fields: the application context, product flags,
 * colors, the selected buyer, and barcode and code indexes over the article list, plus helpers
 * that use them. The buyer helpers read the customer list held by
 * EntryActivity.fetchAndStoreSifrant, where row 0 is the header. They keep buyerSetIndex,
 * buyerName and the order's partner in step. buildArticleLookupMaps must run after
 * sifrantArtiklovHeaderRow and the article rows are loaded. Until then barkodaToRow throws. No
 * field or method here is synchronized.
 */
package si.valrinia.POS_local;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.StoreOrder_TableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.StoreTableColors_TableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class GGlobals {
    public static Context APPLICATION_CONTEXT = null;
    public static boolean IS_PRODUCTION = false;
    public static String deviceModel = Build.MODEL;
    public static boolean useFiscallization = true;

    public static HashMap<String,Row> articleByBarkoda;
    public static HashMap<String,Row> articleBySifra;

    public static Row sifrantArtiklovHeaderRow;
    public static Row sifrantKupcevHeaderRow;
    public static String buyerName;
    public static ValriniaOperater vpisaniOperater;
    public static int BLUE = Color.parseColor("#10279E");
    public static int LIGHTBLUE = Color.parseColor("#08709E");
    public static int RED = Color.parseColor("#B90A15");
    public static int WHITESTROKE = Color.parseColor("#D1D7FA");
    public static int NEARLYWHITE = Color.parseColor("#f4f4f7");
    public static int PURPLEBADGE = Color.parseColor("#E8EBFD");
    public static final String  FINISH_PRINTING_EXTRA = "FINISH_PRINTING_EXTRA";
    public static final String  BROADCAST_FINISH_PRINTING = "si.valrinia.printSuccessful";
    /**
     * -1 means no buyer is selected. Any other value is a position in the customer list rows,
     * where position 0 is the header.
     */
    public static int buyerSetIndex = -1;
    public static int scaningSpeed = 3000;

    ////////////////////////////////////////////////////////

    @NonNull
    public static GradientDrawable getBluebuttonDrawable() {
        // Each call builds a new drawable, so a caller can change it without affecting views that
        // use another one.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(10);
        drawable.setColor(BLUE);
        return drawable;
    }
    @NonNull
    public static GradientDrawable getWhitebuttonDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(10);
        drawable.setColor(Color.WHITE);
        drawable.setStroke(1, WHITESTROKE);
        return drawable;
    }
    @NonNull
    public static GradientDrawable getRedbuttonDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(10);
        drawable.setColor(RED);
        return drawable;
    }
    @NonNull
    public static GradientDrawable getTealbuttonDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(10);
        drawable.setColor(LIGHTBLUE);
        return drawable;
    }
    // ButtonDrawables
    @NonNull
    public static GradientDrawable getWhitebackBlueStroke(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(4);
        drawable.setColor(ContextCompat.getColor(context, R.color.white));
        drawable.setStroke(2, ContextCompat.getColor(context, R.color.tina_blue));
        return drawable;
    }
    @NonNull
    public static GradientDrawable getPurplebackBlueStroke(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(4);
        // This is the same hex value as WHITESTROKE, but it is parsed again on every call.
        drawable.setColor(Color.parseColor("#D1D7FA"));
        drawable.setStroke(2, ContextCompat.getColor(context, R.color.tina_blue));
        return drawable;
    }
    @NonNull
    public static GradientDrawable getWhiteback(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(4);
        drawable.setColor(ContextCompat.getColor(context, R.color.white));
        return drawable;
    }
    ////////////////////////////////////////////////////////


    public static Row kupec(){
        // Only -1 is treated as unset. Any other value is used directly as an index into the
        // current customer list.
        if(buyerSetIndex == -1) return null;
        return EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows.get(buyerSetIndex);
    }

    /**
     * Clears both the order's partner and the globals, so kupec() returns null afterwards.
     */
    public static void SetBuyerNull(ITableCursor order) {
        order.setPartner(null);
        buyerName ="";
        buyerSetIndex = -1;
    }

    /**
     * ix indexes the customer list directly, header included. Column 0 becomes the partner code
     * and column 1 the name. For example, a row holding "K12" and "Buyer A" sets buyerName to
     * "Buyer A" and gives the partner code "K12".
     */
    public static void SetBuyer(ITableCursor order, int ix) {
        Row kupec = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows.get(ix);

        String code = kupec.columns.get(0).getValue();
        String name = kupec.columns.get(1).getValue();

        buyerName = name;
        buyerSetIndex = ix;

        order.setPartner(new Partner(
            name,
            code,
            ix,
            kupec
        ));
    }

    /**
     * Returns the first data row whose trimmed column 0 equals the trimmed code; for example, "
     * K12 " matches a row holding "K12 ". It returns null rather than throwing for a null or blank
     * code, a missing customer list, or no match.
     */
    public static Row partnerRowBySifra(String code) {
        if (code == null) {
            return null;
        }
        code = code.trim();
        if (code.isEmpty()) {
            return null;
        }
        if (
            EntryActivity.fetchAndStoreSifrant == null
            || EntryActivity.fetchAndStoreSifrant.sifrantKupcev == null
            || EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows == null
        ) {
            return null;
        }

        // row 0 is the header row
        ArrayList<Row> rows = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
        for (int i = 1; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (
                row != null 
                && row.columns != null 
                && !row.columns.isEmpty()
            ) {
                String partnerCode = row.columns.get(0).getValue();
                if (code.equals(partnerCode.trim())) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the order cursor for the persisted current table in the color decorator. The int
     * overload below does the same for an explicit table number.
     */
    public static ITableCursor tableCursorFactoryCreate() throws Exception {
        StoreOrder_TableCursor base = new StoreOrder_TableCursor(GPersistentCurrentTable.Get());
        return new StoreTableColors_TableCursor(base);
    }

    public static ITableCursor tableCursorFactoryCreate(int tableNumber) throws Exception {
        StoreOrder_TableCursor base = new StoreOrder_TableCursor(tableNumber);
        return new StoreTableColors_TableCursor(base);
    }

    // --- Article lookup index ---

    public static void buildArticleLookupMaps() {
        // Both maps are rebuilt from scratch on each call, replacing any earlier index. Columns
        // are found by their header text, so a header without "Barkoda" or "Šifra artikla" leaves
        // that map empty but non-null.
        articleByBarkoda = new HashMap<String, Row>();
        articleBySifra = new HashMap<String, Row>();

        int barkodaIndex = -1;
        int sifraIndex = -1;
        for (int i = 0; i < sifrantArtiklovHeaderRow.columns.size(); i++) {
            String value = sifrantArtiklovHeaderRow.columns.get(i).getValue();
            // If a header text appears more than once, the last matching column is used.
            if (value.equals("Barkoda")) barkodaIndex = i;
            else if (value.equals("Šifra artikla")) sifraIndex = i;
        }

        for (Row data : EntryActivity.fetchAndStoreSifrant.sifrantArtiklovDataRows) {
            // A row with fewer columns than the header index is skipped for that key instead of
            // failing.
            if (barkodaIndex >= 0 && barkodaIndex < data.columns.size()) {
                String key = data.columns.get(barkodaIndex).getValue().trim();
                // Blank keys are not indexed. If two rows share a key, the later row replaces the
                // earlier one.
                if (!key.isEmpty())
                    articleByBarkoda.put(key, data);
            }
            if (sifraIndex >= 0 && sifraIndex < data.columns.size()) {
                String key = data.columns.get(sifraIndex).getValue().trim();
                if (!key.isEmpty())
                    articleBySifra.put(key, data);
            }
        }
    }

    /**
     * True once buildArticleLookupMaps has run, even if both maps ended up empty.
     */
    public static boolean articleLookupReady() {
        return articleByBarkoda != null || articleBySifra != null;
    }

    /**
     * Null is looked up as an empty key. buildArticleLookupMaps never stores blank keys, so null
     * input gives false.
     */
    public static boolean articleExists(String barkoda) {
        return findArticle(barkoda == null ? "" : barkoda.trim()) != null;
    }

    /**
     * Looks up the barcode map first, then the article-code map. A value that is the barcode of
     * one article and the code of another resolves to the barcode match. The argument is expected
     * to be already trimmed.
     */
    private static Row findArticle(String barkoda) {
        Row row = articleByBarkoda != null ? articleByBarkoda.get(barkoda) : null;
        if (row == null && articleBySifra != null)
            row = articleBySifra.get(barkoda);
        return row;
    }

    /**
     * Unlike articleExists, this throws a RuntimeException with a user-facing message for null
     * input, an index that is not built, or no match.
     */
    public static Row barkodaToRow(String barkoda) {
        if (barkoda == null)
            throw new RuntimeException("Artikel ni izbran!");

        if (!articleLookupReady())
            throw new RuntimeException("Šifrant artiklov še ni naložen!");

        barkoda = barkoda.trim();
        Row row = findArticle(barkoda);
        if (row == null)
            throw new RuntimeException("Artikla " + barkoda + " ni v šifrantu artiklov!");
        row = row.deepCopy();
        return row;
    }

    /**
     * Reads the price in comma-decimal format. For example, "1.234,50" becomes "1234,50", then
     * "1234.50", giving 1234.50. An empty string gives 0, and any other non-numeric text makes the
     * BigDecimal constructor throw NumberFormatException. Because every dot is removed, "12.5" is
     * read as 125.
     */
    public static BigDecimal parseItemPrice(String inputPrice) {
        // drop '.' thousands separators, then use ',' as the decimal point
        Pattern pattern = Pattern.compile(Pattern.quote("."));
        String replacement = Matcher.quoteReplacement("");
        // Pattern.quote makes the dot literal. Unquoted, '.' would match every character and erase
        // the whole string.
        inputPrice = pattern.matcher(inputPrice).replaceAll(replacement);
        inputPrice = inputPrice.replace(',','.');
        BigDecimal inputDecimalPrice = new BigDecimal(0);
        if(!inputPrice.equals("")) inputDecimalPrice = new BigDecimal(inputPrice);
        return inputDecimalPrice;
    }
}
