/*
 * Turns one order's JSON blob into a ParsedOrder: parse() checks that the text is a JSON object,
 * then readScalars, readFiscal, readItems and readPartner each fill their own fields from the same
 * root object and add warnings in that order. Item rows are read through a ColumnIndex built once
 * from the header row, and each cell is mapped to a field by that index. The tolerant opt*
 * accessors and cellValue turn any absent or wrongly typed value into null instead of throwing,
 * and Money does the number parsing and cent rounding.
 */
package si.valrinia.POS_local.data.sqlite.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

/**
 * Reads one order's JSON data blob into a facts holder. Pure transformation - no database, no I/O.
 * <p>
 * A missing or malformed field is left {@code null} rather than read as 0; problems met while reading are
 * noted in the order's warnings.
 */
public class OrderJsonParser {

    // The item table's header captions, plus the separator row marker.
    static final String HEADER_CODE = "Šifra artikla";      // endsWith too
    /**
     * Suffix used when no caption equals or starts with HEADER_CODE; a caption such as "Sifra
     * artikla", whose first letter differs, still resolves to the code column.
     */
    static final String HEADER_CODE_SUFFIX = "ifra artikla";
    static final String HEADER_NAME = "Naziv";
    static final String HEADER_PRICE = "Cena";
    static final String HEADER_BARCODE = "Barkoda";
    static final String HEADER_TAX = "Davek";
    static final String HEADER_CLASSIFICATION = "Razvrstitev";
    static final String HEADER_QUANTITY = "Količina";
    /**
     * Suffix fallback for the quantity column; the first caption ending in "ina" is taken,
     * whatever its other letters.
     */
    static final String HEADER_QUANTITY_SUFFIX = "ina";
    static final String HEADER_COMMENT = "Komentar";
    static final String HEADER_DISCOUNT = "Popust";
    static final String SEPARATION = "SEPARATION";

    private static final String CURRENCY_DEFAULT = "EUR";

    /**
     * Never returns null; an empty, unparseable or non-object blob returns an order whose fields
     * are all null, with one warning saying why.
     */
    public ParsedOrder parse(String dataBlob) {
        ParsedOrder order = new ParsedOrder();
        if (dataBlob == null || dataBlob.trim().isEmpty()) {
            order.warn("blob is empty");
            return order;
        }

        JsonElement parsed;
        try {
            // Any Gson failure surfaces as a RuntimeException, so only the exception's class name
            // reaches the warning.
            parsed = new JsonParser().parse(dataBlob);
        } catch (RuntimeException e) {
            order.warn("blob is not parseable json: " + e.getClass().getSimpleName());
            return order;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            order.warn("blob is not a json object");
            return order;
        }

        JsonObject root = parsed.getAsJsonObject();
        readScalars(root, order);
        readFiscal(root, order);
        readItems(root, order);
        readPartner(root, order);
        return order;
    }

    /** The customer snapshot stored with the order; kept only when it has a name or a code. */
    private void readPartner(JsonObject root, ParsedOrder order) {
        // The partner row's values are collected even when the partner is later dropped for having
        // neither name nor code.
        JsonObject partner = optObject(root, "originalPartner");
        if (partner == null) return;

        ParsedPartner out = new ParsedPartner();
        out.name = optString(partner, "name");
        out.code = optString(partner, "sifra");

        // The partner row's cell values, in column order; a missing value becomes "".
        JsonObject row = optObject(partner, "row");
        JsonArray columns = row == null ? null : optArray(row, "Columns");
        if (columns != null) {
            for (JsonElement col : columns) {
                // One entry is added per column, so index i of values still lines up with column i
                // when a cell is malformed.
                String v = col == null || !col.isJsonObject() ? null : optString(col.getAsJsonObject(), "Value");
                out.values.add(v == null ? "" : v);
            }
        }

        if (!out.isEmpty()) order.partner = out;
    }

    private void readScalars(JsonObject root, ParsedOrder order) {
        order.id = optInt(root, "id");
        order.invoiceNumber = optString(root, "invoiceNumber");
        order.date = optString(root, "date");
        order.exported = optBool(root, "exported");

        order.isStorno = optBool(root, "isStorno");
        order.isStornoed = optBool(root, "isStornoed");
        order.stornoOfInvoiceNumber = optString(root, "originalOfStorno_InvoiceNumber");

        order.businessPremiseId = optString(root, "businessPremiseId");
        order.electronicDeviceId = optString(root, "electronicDeviceId");
        order.zoi = optString(root, "zoi");
        order.eor = optString(root, "eor");
        order.qrCode = optString(root, "qrcode");
        order.issuerTaxNumber = optString(root, "izstavljalecTaxnum");
        order.issuerUsername = optString(root, "izstavljalecUsername");
        order.buyerCode = optString(root, "buyer");
        order.buyerTaxNumber = optString(root, "txtDavcnaSt");
        order.comment = optString(root, "comment");
        order.introText = optString(root, "uvodniTekst");
        order.paymentMethod = optString(root, "paymentMethod");
        order.ellySlip = optString(root, "ellySlip");
        order.isSi = optBool(root, "isSI");
        order.copyNumber = optInt(root, "stevilkaKopije");
        order.contentRaw = optString(root, "content");

        // Cents and currency both derive from the total string.
        String total = optString(root, "total");
        // Example: "12,50 EUR" gives 1250 cents and currency "EUR"; "12.50" gives 1250 and the
        // default "EUR". A total with no digits at all gives 0 cents from Money.parseToCents.
        if (total == null) {
            order.warn("no total in the blob");
        } else {
            order.totalCents = Money.parseToCents(total);
            order.currency = currencyOf(total);
        }
    }

    private void readFiscal(JsonObject root, ParsedOrder order) {
        // The strings are stored as given; nothing here decodes them or hands them to
        // FursXmlReader.
        order.fursRequestB64 = optString(root, "xmlFursRequest");
        order.fursResponseB64 = optString(root, "xmlFursResponse");
    }

    private void readItems(JsonObject root, ParsedOrder order) {
        JsonArray rows = optArray(root, "originalOrderList");
        if (rows == null) {
            order.warn("no originalOrderList - the order has no recoverable lines");
            return;
        }

        ColumnIndex columns = ColumnIndex.of(optObject(root, "originalHeaderRow"));
        if (!columns.fromHeader) {
            order.warn("no header row - falling back to the default column order");
        }

        // Counts only the rows that are kept, so separators and empty rows leave no gaps: rows
        // [article, SEPARATION, article] get sortOrder 0 and 1.
        int sortOrder = 0;
        for (JsonElement rowEl : rows) {
            JsonObject row = rowEl == null || !rowEl.isJsonObject() ? null : rowEl.getAsJsonObject();
            JsonArray cells = row == null ? null : optArray(row, "Columns");
            if (cells == null || cells.size() == 0) continue;
            // Only the first cell is checked for the marker; the rest of a separator row is
            // ignored.
            if (SEPARATION.equals(cellValue(cells, 0))) continue;   // separator row, not an article

            order.items.add(readItem(cells, columns, sortOrder));
            sortOrder++;
        }
    }

    private ParsedItem readItem(JsonArray cells, ColumnIndex col, int sortOrder) {
        ParsedItem item = new ParsedItem();
        item.sortOrder = sortOrder;
        // values keeps every cell in order, with null turned into "", independent of which columns
        // the index picked.
        for (int i = 0; i < cells.size(); i++) item.values.add(emptyIfNull(cellValue(cells, i)));

        item.articleCode = cellValue(cells, col.code);
        item.name = cellValue(cells, col.name);
        item.barcode = cellValue(cells, col.barcode);
        item.classification = cellValue(cells, col.classification);
        item.comment = cellValue(cells, col.comment);

        // A missing or unparseable quantity counts as 1 and a missing discount as 0, so a bare
        // price still yields a line total.
        item.quantity = Money.parseRate(cellValue(cells, col.quantity), 1.0);
        item.discountRaw = cellValue(cells, col.discount);
        item.discountPct = Money.parseRate(item.discountRaw, 0.0);

        BigDecimal rate = Money.parseDecimal(cellValue(cells, col.taxRate));
        item.taxRate = rate == null ? null : rate.doubleValue();

        // Without a parseable price, unitPriceCents and lineTotalCents both stay null. Example:
        // "1,005" becomes 1.005, and half-up rounding gives 101 cents.
        BigDecimal unitGross = Money.parseDecimal(cellValue(cells, col.price));
        if (unitGross != null) {
            item.unitPriceCents = unitGross.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
            item.lineTotalCents = lineTotal(unitGross, item.quantity, item.discountPct);
        }

        return item;
    }

    /** Unit price times quantity, less the percentage discount, in cents rounded half-up. */
    private static long lineTotal(BigDecimal unitGross, double quantity, double discountPct) {
        // BigDecimal.valueOf uses the double's shortest decimal form, so 2.5 enters as exactly
        // 2.5.
        BigDecimal total = unitGross.multiply(BigDecimal.valueOf(quantity));
        if (discountPct != 0) {
            // The discount multiplies the unrounded product and there is a single rounding at the
            // end. Example: 3.20 × 2.5 = 8.000, × (1 − 0.10) = 7.2, giving 720 cents.
            total = total.multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(discountPct).movePointLeft(2)));
        }
        return total.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    private static String currencyOf(String totalRaw) {
        // Every ASCII letter in the total counts, so "12,50 eur" becomes "EUR"; Locale.US keeps
        // the upper-casing independent of the default locale.
        String letters = totalRaw.replaceAll("[^A-Za-z]", "").trim();
        return letters.isEmpty() ? CURRENCY_DEFAULT : letters.toUpperCase(Locale.US);
    }

    private static String emptyIfNull(String value) { return value == null ? "" : value; }

    /**
     * Which cell holds which column.
     * <p>
     * Columns are matched by header caption: exact first, then by prefix, then by the optional suffix
     * ({@code ifra artikla}, {@code ina}). Without a header row, or when no caption matches, the default
     * position is used.
     */
    static final class ColumnIndex {
        /**
         * True whenever the header object exists, even if it lacks a Columns array, in which case
         * every column still takes its default position.
         */
        final boolean fromHeader;
        final int code;
        final int name;
        final int price;
        final int barcode;
        final int taxRate;
        final int classification;
        final int quantity;
        final int comment;
        final int discount;

        private ColumnIndex(JsonObject headerRow) {
            this.fromHeader = headerRow != null;

            // Each column is searched on its own, so two fields can resolve to the same cell if
            // their captions collide. The defaults 0 to 8 are the positions used without a header.
            this.code = find(headerRow, HEADER_CODE, HEADER_CODE_SUFFIX, 0);
            this.name = find(headerRow, HEADER_NAME, null, 1);
            this.price = find(headerRow, HEADER_PRICE, null, 2);
            this.barcode = find(headerRow, HEADER_BARCODE, null, 3);
            this.taxRate = find(headerRow, HEADER_TAX, null, 4);
            this.classification = find(headerRow, HEADER_CLASSIFICATION, null, 5);
            this.quantity = find(headerRow, HEADER_QUANTITY, HEADER_QUANTITY_SUFFIX, 6);
            this.comment = find(headerRow, HEADER_COMMENT, null, 7);
            this.discount = find(headerRow, HEADER_DISCOUNT, null, 8);
        }

        static ColumnIndex of(JsonObject headerRow) { return new ColumnIndex(headerRow); }

        private static int find(JsonObject headerRow, String exact, String suffix, int fallback) {
            JsonArray headers = headerRow == null ? null : optArray(headerRow, "Columns");
            if (headers == null) return fallback;

            // The exact pass runs over all captions before any prefix match, so "Cena" is
            // preferred over an earlier "Cena z DDV".
            for (int i = 0; i < headers.size(); i++) {
                if (exact.equals(captionAt(headers, i))) return i;
            }
            for (int i = 0; i < headers.size(); i++) {
                String caption = captionAt(headers, i);
                if (caption != null && caption.startsWith(exact)) return i;
            }
            if (suffix != null) {
                for (int i = 0; i < headers.size(); i++) {
                    String caption = captionAt(headers, i);
                    if (caption != null && caption.endsWith(suffix)) return i;
                }
            }
            // A header that names no column for this field falls back to the fixed position, which
            // may point at an unrelated cell.
            return fallback;
        }

        private static String captionAt(JsonArray headers, int idx) {
            JsonElement cell = headers.get(idx);
            return cell == null || !cell.isJsonObject() ? null : optString(cell.getAsJsonObject(), "Value");
        }
    }

    // --- tolerant accessors -------------------------------------------------------------------------------------
    // A field present as an explicit null, or with an unexpected type, is reported as absent rather than
    // throwing, so one out-of-shape key does not stop the rest of the blob from being read.

    static String optString(JsonObject obj, String key) {
        JsonElement el = obj == null ? null : obj.get(key);
        // A numeric or boolean primitive comes back as its text, for example 12 as "12"; objects
        // and arrays read as absent.
        return el == null || el.isJsonNull() || !el.isJsonPrimitive() ? null : el.getAsString();
    }

    static Boolean optBool(JsonObject obj, String key) {
        JsonElement el = obj == null ? null : obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) return null;
        try {
            // Gson reads a non-boolean primitive by parsing its string form, so "true" gives true
            // and any other text, or a number, gives false.
            return el.getAsBoolean();
        } catch (Exception e) {
            return null;
        }
    }

    static Integer optInt(JsonObject obj, String key) {
        JsonElement el = obj == null ? null : obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) return null;
        try {
            // A string that is not an integer, such as "abc", throws here and is reported as null.
            return el.getAsInt();
        } catch (Exception e) {
            return null;
        }
    }

    static JsonArray optArray(JsonObject obj, String key) {
        JsonElement el = obj == null ? null : obj.get(key);
        // An explicit JSON null is not an array, so it reads as absent too.
        return el == null || !el.isJsonArray() ? null : el.getAsJsonArray();
    }

    static JsonObject optObject(JsonObject obj, String key) {
        JsonElement el = obj == null ? null : obj.get(key);
        return el == null || !el.isJsonObject() ? null : el.getAsJsonObject();
    }

    private static String cellValue(JsonArray cells, int idx) {
        // Out-of-range indexes, including those past the end of a short row, give null instead of
        // throwing, so a row with fewer cells than the header only loses its trailing fields.
        if (idx < 0 || idx >= cells.size()) return null;
        JsonElement cell = cells.get(idx);
        return cell == null || !cell.isJsonObject() ? null : optString(cell.getAsJsonObject(), "Value");
    }
}
