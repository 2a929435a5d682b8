package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Converts Šifrant artiklov rows (the first row is the header, the rest data) into
 * {@link ArticleRecord}s and back.
 * <p>
 * Columns are located by their header titles rather than fixed indices; a catalogue without one of the
 * columns simply yields empty values for it.
 */
public class ArticleRowMapper {

    public static final String COLUMN_CODE = "Šifra artikla";
    /** Ending of the code column's title, matched when the full title is not found. */
    public static final String COLUMN_CODE_SUFFIX = "ifra artikla";
    public static final String COLUMN_PRICE = "Cena";

    /** The article's name (Naziv). */
    public static final String COLUMN_NAME = "Naziv";
    /** The article's unit of measure (Enota mere). */
    public static final String COLUMN_UNIT = "Enota mere";
    /** The unit's short form (EM). */
    public static final String COLUMN_UNIT_SHORT = "EM";
    /** The article's barcode (Barkoda). */
    public static final String COLUMN_BARCODE = "Barkoda";
    /** The article's tax rate (Davek). */
    public static final String COLUMN_TAX_RATE = "Davek";
    /** The article's classification (Razvrstitev). */
    public static final String COLUMN_RAZVRSTITEV = "Razvrstitev";

    // Width given to every column of an exported šifrant.
    private static final int DEFAULT_COLUMN_WIDTH = 100;

    private final int codeIndex;
    private final int nameIndex;
    private final int priceIndex;
    private final int barcodeIndex;
    private final int taxRateIndex;
    private final int razvrstitevIndex;
    private final int unitIndex;

    public ArticleRowMapper(Row header) {
        // Each lookup tries an exact title and then a prefix. A sheet without an exact "Cena"
        // column takes the first title that starts with "Cena".
        this.codeIndex = indexOf(header, COLUMN_CODE, COLUMN_CODE_SUFFIX);
        this.nameIndex = indexOf(header, COLUMN_NAME, null);
        this.priceIndex = indexOf(header, COLUMN_PRICE, null);
        this.barcodeIndex = indexOf(header, COLUMN_BARCODE, null);
        this.taxRateIndex = indexOf(header, COLUMN_TAX_RATE, null);
        this.razvrstitevIndex = indexOf(header, COLUMN_RAZVRSTITEV, null);
        // A column titled exactly "EM" wins over a match on "Enota mere".
        int em = exactIndexOf(header, COLUMN_UNIT_SHORT);
        this.unitIndex = em >= 0 ? em : indexOf(header, COLUMN_UNIT, null);
    }

    /**
     * Converts one data row into a record; {@code position} becomes its {@code ord}. Missing cells read
     * as empty, the unit is trimmed and {@code hasPrice} is derived from the price text.
     */
    public ArticleRecord toRecord(Row row, int position) {
        // Values keep their column positions, so a null cell becomes "" rather than shifting the
        // later columns.
        List<String> values = new ArrayList<>();
        if (row != null && row.columns != null) {
            for (Column column : row.columns) {
                String text = column.getValue();
                values.add(text == null ? "" : text);
            }
        }

        ArticleRecord record = new ArticleRecord();
        record.setOrd(position);
        record.setCode(valueAt(values, codeIndex));
        record.setName(valueAt(values, nameIndex));
        record.setBarcode(valueAt(values, barcodeIndex));
        record.setTaxRate(valueAt(values, taxRateIndex));
        record.setRazvrstitev(valueAt(values, razvrstitevIndex));
        // Only the unit is trimmed. Codes and other texts keep any surrounding spaces the sheet
        // gives them.
        record.setUnit(valueAt(values, unitIndex).trim());
        // Šifrant price text ("1.234,56"), stored as-is.
        String rawPrice = valueAt(values, priceIndex);
        record.setPrice(rawPrice);
        record.setHasPrice(hasPrice(rawPrice));
        return record;
    }

    /** True when the raw price holds anything besides dots and surrounding whitespace. */
    public static boolean hasPrice(String rawPrice) {
        // "..." and " " give false, while "0,00" and even "," give true.
        return rawPrice != null && !rawPrice.replace(".", "").trim().isEmpty();
    }

    /**
     * Converts a price in the {@code 1.234,56} format into a number: dots are dropped as thousands
     * separators and the comma is the decimal point. Returns {@code null} when no number can be read.
     */
    public static Double parsePrice(String text) {
        if (text == null) {
            return null;
        }
        // Every dot is dropped: "1.234,56" becomes "1234.56" and reads as 1234.56, and "12.50"
        // reads as 1250.0.
        String normalised = text.replace(".", "").replace(',', '.').trim();
        if (normalised.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(normalised);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /**
     * Reduces a typed price to the format {@code 1.234,56}: grouped thousands, a comma and exactly two
     * decimals. Whitespace is dropped. When both {@code ,} and {@code .} appear, the last one is the
     * decimal point; a lone comma is the decimal point; a lone dot only when it occurs once with at most
     * two characters after it. Extra decimals are cut, not rounded — "1,629" gives "1,62".
     * {@code "5"} and {@code "5,"} both give "5,00"; text with no digits at all gives an empty string.
     */
    public static String normalisePrice(String text) {
        if (text == null) {
            return "";
        }
        String s = withoutSpaces(text);
        if (s.isEmpty()) {
            return "";
        }

        int comma = s.lastIndexOf(',');
        int dot = s.lastIndexOf('.');
        int decimal = -1;
        if (comma >= 0 && dot >= 0) {
            // "1,234.56" takes the dot as the decimal point, and "1.234,56" takes the comma.
            decimal = Math.max(comma, dot);      // both present: the one that came last is the decimal
        } else if (comma >= 0) {
            decimal = comma;                      // a lone comma is the decimal
        } else if (dot >= 0) {
            // A lone dot is the decimal only when it occurs once with at most two characters after it.
            boolean naturalLanguage = s.indexOf('.') == dot && (s.length() - dot) <= 3;
            if (naturalLanguage) {
                decimal = dot;
            }
        }

        String intPart = decimal < 0 ? s : s.substring(0, decimal);
        String fracPart = decimal < 0 ? "" : s.substring(decimal + 1);

        String intDigits = digitsOf(intPart);
        String fracDigits = digitsOf("1" + fracPart).substring(1);   // keeps leading zeros: "05" stays "05"

        // Text such as "abc" or "-" has no digits and gives "".
        if (intDigits.isEmpty() && fracDigits.isEmpty()) {
            return "";
        }

        if (fracDigits.length() > 2) {
            fracDigits = fracDigits.substring(0, 2);   // cut, do not round
        }
        while (fracDigits.length() < 2) {
            fracDigits = fracDigits + "0";
        }

        // An empty integer part becomes "0": ",5" gives "0,50".
        String grouped = group(intDigits.isEmpty() ? "0" : intDigits);
        return grouped + "," + fracDigits;
    }

    /** Drops every whitespace character, including the non-breaking space. */
    private static String withoutSpaces(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.isWhitespace does not count U+00A0, so it is tested separately.
            if (!Character.isWhitespace(c) && c != '\u00A0') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The digits of a run, with leading zeros shed except that one "0" survives an all-zero run. */
    private static String digitsOf(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append(c);
            }
        }
        // At least one digit always remains: "007" gives "7", and "000" gives "0".
        while (out.length() > 1 && out.charAt(0) == '0') {
            out.deleteCharAt(0);
        }
        return out.toString();
    }

    /** {@code "1234567"} → {@code "1.234.567"}. */
    private static String group(String digits) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A dot goes before every digit that has a multiple of three digits after it:
            // "1234567" gets dots before the 2 and the 5.
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append('.');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /**
     * The header row of an exported šifrant: the first seven captions of {@link OrderLines#captions()}.
     */
    public static Row headerRow() {
        // captions() must hold at least seven entries, or the loop throws.
        String[] captions = OrderLines.captions();
        Row row = new Row();
        row.columns = new ArrayList<>();
        // Seven header cells, one for each cell toRow writes.
        for (int i = 0; i <= 6; i++) {
            row.columns.add(cell("Header", captions[i]));
        }
        return row;
    }

    /**
     * One article as a data row: code, name, price (see {@link #sifrantPrice}), barcode, tax rate,
     * razvrstitev and unit.
     */
    public static Row toRow(ArticleRecord record) {
        Row row = new Row();
        row.columns = new ArrayList<>();
        row.columns.add(cell("Normal", record.getCode()));
        row.columns.add(cell("Normal", record.getName()));
        row.columns.add(cell("Normal", sifrantPrice(record.getPrice())));
        row.columns.add(cell("Normal", record.getBarcode()));
        row.columns.add(cell("Normal", record.getTaxRate()));
        row.columns.add(cell("Normal", record.getRazvrstitev()));
        row.columns.add(cell("Normal", record.getUnit()));
        return row;
    }

    /**
     * The articles as a šifrant: the header row plus one row per article that has a price, and a
     * default width for every header column.
     */
    public static DllData toSifrant(List<ArticleRecord> articles) {
        DllData sifrant = new DllData();
        sifrant.rows = new ArrayList<>();
        sifrant.rows.add(headerRow());
        for (ArticleRecord article : articles) {
            // Articles without a price are left out of the export entirely.
            if (!article.getHasPrice()) {
                continue;
            }
            sifrant.rows.add(toRow(article));
        }
        sifrant.columnWidths = new ArrayList<>();
        // There is one width per header cell, so always seven.
        for (int i = 0; i < sifrant.rows.get(0).columns.size(); i++) {
            sifrant.columnWidths.add(Integer.valueOf(DEFAULT_COLUMN_WIDTH));
        }
        return sifrant;
    }

    /** A stored price with its thousands dots removed; {@code ""} for {@code null}. */
    public static String sifrantPrice(String stored) {
        if (stored == null) {
            return "";
        }
        // Only the dots are removed and the decimal comma stays: "1.234,56" gives "1234,56".
        return stored.replace(".", "");
    }

    private static Column cell(String type, String value) {
        // Every cell gets the same colours and alignment; only the type and value vary.
        return new Column("#FFFFFF", false, "#000000", "left", type, value == null ? "" : value, "middle");
    }

    /** The value at {@code index}, or {@code ""} when the column is absent or the row shorter. */
    private static String valueAt(List<String> values, int index) {
        // The index is -1 for a column the header lacks.
        return index >= 0 && index < values.size() ? values.get(index) : "";
    }

    /** A column whose header is exactly {@code text} (trimmed), or -1. */
    private static int exactIndexOf(Row header, String text) {
        if (header == null || header.columns == null) {
            return -1;
        }
        for (int i = 0; i < header.columns.size(); i++) {
            String value = header.columns.get(i).getValue();
            if (value != null && text.equals(value.trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the header column matching {@code name}: exact, else the first column whose text
     * starts with it, else the first one ending in {@code suffix} (when given). -1 when absent.
     */
    private static int indexOf(Row header, String name, String suffix) {
        if (header == null || header.columns == null) {
            return -1;
        }
        for (int i = 0; i < header.columns.size(); i++) {
            // The match is case-sensitive and untrimmed, unlike exactIndexOf.
            if (name.equals(header.columns.get(i).getValue())) {
                return i;
            }
        }
        for (int i = 0; i < header.columns.size(); i++) {
            String value = header.columns.get(i).getValue();
            if (value != null && value.startsWith(name)) {
                return i;
            }
        }
        if (suffix != null) {
            for (int i = 0; i < header.columns.size(); i++) {
                String value = header.columns.get(i).getValue();
                if (value != null && value.endsWith(suffix)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
