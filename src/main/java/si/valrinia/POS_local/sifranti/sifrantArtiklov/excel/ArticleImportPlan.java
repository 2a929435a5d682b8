/*
 * Turns parsed spreadsheet rows into a plan, checked against a Catalogue lookup, before anything
 * is stored. of() runs build once: the first non-blank row is read as the header and mapped to
 * ArticleColumn positions, then each later non-blank row goes through plan(). plan() normalises
 * the cells, finds a stored record by code or else by barcode, and builds either a new local
 * record or a copy of the stored one with the file's non-empty fields laid over it. Each row lands
 * in the added, changed or unchanged list, or leaves a numbered error message. A missing header
 * sets fatal and leaves all lists empty.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleRowMapper;

/**
 * The diff between an XLSX file and the local article catalogue, computed before
 * anything is written.
 *
 * <p>Access to the local catalogue goes through {@link Catalogue}.
 *
 * <p>Identity is by code first and barcode second.
 */
public final class ArticleImportPlan {

    /** The accepted tax rates, in the spelling that is written. */
    static final String[] STATUTORY_TAX_RATES = {"22", "9,5", "5", "0"};

    /** Lookups into the local catalogue. */
    public interface Catalogue {
        ArticleRecord byCode(String code);
        ArticleRecord byBarcode(String barcode);
        /**
         * Asked only for existing records; true keeps the stored name even when the file names
         * another.
         */
        boolean nameLocked(ArticleRecord article);
    }

    /** One planned row. */
    public static final class Entry {
        /**
         * The file row number from XlsxRow.getNumber(); getAll orders by it.
         */
        public final int row;
        public final ArticleRecord article;
        /** The local record it updates, or {@code null} for an insert. */
        public final ArticleRecord existing;
        /** The category the row names, or {@code null} when it names none. */
        public final String category;

        Entry(int row, ArticleRecord article, ArticleRecord existing, String category) {
            this.row = row;
            this.article = article;
            this.existing = existing;
            this.category = category;
        }

        public boolean isNew() {
            return existing == null;
        }
    }

    /**
     * Each readable row lands in exactly one of these three lists, and a row that raised RowError
     * lands in none.
     */
    private final List<Entry> added = new ArrayList<>();
    private final List<Entry> changed = new ArrayList<>();
    private final List<Entry> unchanged = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /** Set when the file is empty or its header is missing. */
    private String fatal;

    /**
     * Instances come only from of(), so every plan is fully built.
     */
    private ArticleImportPlan() {}

    public static ArticleImportPlan of(List<XlsxRow> rows, Catalogue catalogue) {
        ArticleImportPlan plan = new ArticleImportPlan();
        plan.build(rows, catalogue);
        return plan;
    }

    public String getFatal() {
        return fatal;
    }

    public List<Entry> getAdded() {
        return added;
    }

    public List<Entry> getChanged() {
        return changed;
    }

    public List<Entry> getUnchanged() {
        return unchanged;
    }

    /** Every readable row, in file order. */
    public List<Entry> getAll() {
        List<Entry> all = new ArrayList<>();
        all.addAll(added);
        all.addAll(changed);
        all.addAll(unchanged);
        // Each list is filled in file order, so merging them needs this sort. For example, added
        // rows 3 and 5 with changed row 4 give 3, 4, 5.
        Collections.sort(all, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.row < b.row ? -1 : (a.row == b.row ? 0 : 1);
            }
        });
        return all;
    }

    /** Rows that cannot be applied as written. */
    public List<String> getErrors() {
        return errors;
    }

    /** Whether there is something for the operator to confirm and then import. */
    public boolean hasWork() {
        // Also true when every entry is unchanged.
        return fatal == null && (!added.isEmpty() || !changed.isEmpty() || !unchanged.isEmpty());
    }

    // ------------------------------------------------------------------------

    private void build(List<XlsxRow> rows, Catalogue catalogue) {
        int header = firstNonBlank(rows);
        if (header < 0) {
            fatal = "Datoteka je prazna.";
            return;
        }

        Map<ArticleColumn, Integer> columns = readHeader(rows.get(header));
        // Fatal only when none of code, name or barcode is found. Missing price or tax columns
        // instead fail new rows one by one.
        if (!columns.containsKey(ArticleColumn.CODE) && !columns.containsKey(ArticleColumn.NAME)
                && !columns.containsKey(ArticleColumn.BARCODE)) {
            fatal = "V prvi vrstici ni naslovov stolpcev. Pričakovani so vsaj "
                    + ArticleColumn.CODE.caption + " ali " + ArticleColumn.NAME.caption
                    + ", ter " + ArticleColumn.PRICE.caption + " in " + ArticleColumn.TAX_RATE.caption + ".";
            return;
        }

        // A code or barcode that appears twice in the file is reported as an error.
        Set<String> seenCodes = new HashSet<>();
        // Shared across all rows. Codes are checked only when the row has a code, and barcodes
        // only when it has none.
        Set<String> seenBarcodes = new HashSet<>();

        // Starts after the header; blank rows are skipped without an error.
        for (int i = header + 1; i < rows.size(); i++) {
            XlsxRow row = rows.get(i);
            if (row.isBlank()) continue;
            try {
                plan(row, columns, catalogue, seenCodes, seenBarcodes);
            } catch (RowError error) {
                // One bad row does not stop the others.
                errors.add("Vrstica " + row.getNumber() + ": " + error.getMessage());
            }
        }
    }

    private void plan(XlsxRow row, Map<ArticleColumn, Integer> columns, Catalogue catalogue,
                      Set<String> seenCodes, Set<String> seenBarcodes) throws RowError {
        // cell() yields an empty non-numeric cell for an absent column, so every field is a
        // string, "" when missing.
        String code = identifier(cell(row, columns, ArticleColumn.CODE));
        String barcode = identifier(cell(row, columns, ArticleColumn.BARCODE));
        String name = cell(row, columns, ArticleColumn.NAME).text.trim();
        // price and taxRate can throw before the duplicate check, so a row rejected here does not
        // claim its code or barcode.
        String price = price(cell(row, columns, ArticleColumn.PRICE));
        String taxRate = taxRate(cell(row, columns, ArticleColumn.TAX_RATE));
        String unit = cell(row, columns, ArticleColumn.UNIT).text.trim();
        String category = cell(row, columns, ArticleColumn.CATEGORY).text.trim();

        // Prefer code, barcode as a fallback.
        ArticleRecord existing = null;
        // A code wins over a barcode, and a row with neither never matches a stored record.
        if (!code.isEmpty()) {
            if (!seenCodes.add(code)) {
                // The first occurrence stays planned; only later ones error.
                throw new RowError("šifra " + code + " je v datoteki že večkrat.");
            }
            existing = catalogue.byCode(code);
        } else if (!barcode.isEmpty()) {
            if (!seenBarcodes.add(barcode)) {
                throw new RowError("barkoda " + barcode + " je v datoteki že večkrat.");
            }
            existing = catalogue.byBarcode(barcode);
        }

        ArticleRecord article;
        if (existing == null) {
            // A new article needs name, price and tax rate; code and barcode are optional.
            List<String> missing = new ArrayList<>();
            if (name.isEmpty()) missing.add("naziv");
            if (price.isEmpty()) missing.add("cena");
            if (taxRate.isEmpty()) missing.add("davek");
            if (!missing.isEmpty()) {
                // For example, missing name and tax rate gives "nov artikel, manjka naziv in
                // davek.".
                throw new RowError("nov artikel, manjka " + join(missing) + ".");
            }
            article = new ArticleRecord();
            article.setId(0L); // 0 = insert
            article.setOrigin("local");
            article.setCode(code);
            article.setName(name);
            article.setPrice(price);
            article.setTaxRate(taxRate);
            article.setBarcode(barcode);
            article.setUnit(unit);
            // Derived from the same normalised price that was stored on the record.
            article.setHasPrice(ArticleRowMapper.hasPrice(price));
        } else {
            // An existing article is updated only where the file carries something; a
            // locked name is kept.
            article = copy(existing);
            if (!name.isEmpty() && !catalogue.nameLocked(existing)) {
                article.setName(name);
            }
            // Compared against the normalised stored price, so a different spelling of the same
            // price is not a change.
            if (!price.isEmpty()
                    && !price.equals(ArticleRowMapper.normalisePrice(existing.getPrice()))) {
                article.setPrice(price);
            }
            // Compared numerically, so "9,5" against a stored "9.5" counts as the same.
            if (!taxRate.isEmpty() && !sameRate(taxRate, existing.getTaxRate())) {
                article.setTaxRate(taxRate);
            }
            if (!barcode.isEmpty()) {
                article.setBarcode(barcode);
            }
            if (!unit.isEmpty()) {
                article.setUnit(unit);
            }
            // Recomputed because the price may have been replaced above.
            article.setHasPrice(ArticleRowMapper.hasPrice(article.getPrice()));
        }

        // Category is not checked by differs(), so a row whose only difference is its category is
        // planned as unchanged.
        Entry entry = new Entry(row.getNumber(), article, existing, category.isEmpty() ? null : category);
        if (existing == null) {
            added.add(entry);
        } else if (differs(existing, article)) {
            changed.add(entry);
        } else {
            unchanged.add(entry);
        }
    }

    // ------------------------------------------------------------------------

    static final class RowError extends Exception {
        RowError(String message) {
            super(message);
        }
    }

    private static int firstNonBlank(List<XlsxRow> rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isBlank()) return i;
        }
        return -1;
    }

    private static Map<ArticleColumn, Integer> readHeader(XlsxRow header) {
        Map<ArticleColumn, Integer> columns = new EnumMap<>(ArticleColumn.class);
        for (int i = 0; i < header.width(); i++) {
            ArticleColumn column = ArticleColumn.forCaption(header.get(i).text);
            // If two header cells name the same field, the leftmost one is used.
            if (column == null || columns.containsKey(column)) continue;
            columns.put(column, i);
        }
        return columns;
    }

    private static XlsxRow.Cell cell(XlsxRow row, Map<ArticleColumn, Integer> columns, ArticleColumn which) {
        Integer index = columns.get(which);
        return index == null ? new XlsxRow.Cell("", false) : row.get(index);
    }

    private static String identifier(XlsxRow.Cell cell) {
        return cell.text.trim();
    }

    static String price(XlsxRow.Cell cell) throws RowError {
        String text = cell.text.trim();
        if (text.isEmpty()) return "";

        // Any hyphen rejects the price, even one that is not a leading sign.
        if (text.indexOf('-') >= 0) {
            throw new RowError("cena " + text + " je negativna.");
        }

        // A numeric cell is parsed and rounded to two decimals.
        if (cell.numeric) {
            try {
                // For example, a numeric 2.345 becomes "2.35" under HALF_UP before normalisePrice.
                return ArticleRowMapper.normalisePrice(new BigDecimal(text).setScale(2, RoundingMode.HALF_UP).toPlainString());
            } catch (NumberFormatException e) {
                throw new RowError("cena " + text + " ni število.");
            }
        }

        // A text cell must contain at least one digit.
        if (!hasDigit(text)) {
            // A text cell only has to hold a digit; the rest of the text goes to normalisePrice as
            // written.
            throw new RowError("cena " + text + " ni število.");
        }
        return ArticleRowMapper.normalisePrice(text);
    }

    static String taxRate(XlsxRow.Cell cell) throws RowError {
        String text = cell.text.trim();
        if (text.isEmpty()) return "";

        BigDecimal rate = number(text);
        if (rate == null) {
            throw new RowError("davek " + text + " ni število.");
        }
        // 0,22 is 22 %; whatever looks like a fraction is.
        if (rate.signum() > 0 && rate.compareTo(BigDecimal.ONE) < 0) {
            rate = rate.movePointRight(2);
        }
        // Compare numerically; the list only says which spelling is written.
        for (String statutory : STATUTORY_TAX_RATES) {
            // "22.0" or "22 %" returns "22", and "9.50" returns "9,5".
            if (number(statutory).compareTo(rate) == 0) return statutory;
        }
        throw new RowError("davek " + text + " ni veljavna stopnja (22, 9,5, 5 ali 0).");
    }

    private static boolean sameRate(String a, String b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        // If either side cannot be parsed, the rates count as different, so the file's rate
        // replaces the stored one.
        return x != null && y != null && x.compareTo(y) == 0;
    }

    /** Parses a number after dropping "%" and spaces (U+00A0 too) and reading a comma as
     * the decimal point; {@code null} if it is not one. */
    private static BigDecimal number(String text) {
        // For example, "9,5 %" becomes "9.5" and "1 234,5" becomes "1234.5".
        String s = text.replace("%", "").replace('\u00A0', ' ').replace(" ", "").replace(',', '.');
        if (s.isEmpty()) return null;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean hasDigit(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) return true;
        }
        return false;
    }

    private static boolean differs(ArticleRecord a, ArticleRecord b) {
        // Code, origin, id and category are not compared.
        return !a.getName().equals(b.getName())
                || !a.getPrice().equals(b.getPrice())
                || !a.getTaxRate().equals(b.getTaxRate())
                || !a.getBarcode().equals(b.getBarcode())
                || !a.getRazvrstitev().equals(b.getRazvrstitev())
                || !a.getUnit().equals(b.getUnit());
    }

    /**
     * Copies field by field so the caller can change the copy while comparing against the
     * original.
     */
    private static ArticleRecord copy(ArticleRecord r) {
        ArticleRecord copy = new ArticleRecord();
        copy.setId(r.getId());
        copy.setOrd(r.getOrd());
        copy.setCode(r.getCode());
        copy.setName(r.getName());
        copy.setPrice(r.getPrice());
        copy.setBarcode(r.getBarcode());
        copy.setTaxRate(r.getTaxRate());
        copy.setRazvrstitev(r.getRazvrstitev());
        copy.setUnit(r.getUnit());
        copy.setHasPrice(r.getHasPrice());
        copy.setOrigin(r.getOrigin());
        copy.setOverriddenFields(r.getOverriddenFields());
        return copy;
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // For example, ["naziv", "cena", "davek"] gives "naziv, cena in davek".
            if (i > 0) sb.append(i == items.size() - 1 ? " in " : ", ");
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
