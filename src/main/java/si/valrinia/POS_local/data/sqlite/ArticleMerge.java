package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Folds an imported sheet into the articles already held, keeping the fields that were overridden
 * locally. Pure functions with no database behind them.
 */
public final class ArticleMerge {

    private ArticleMerge() {
    }

    /**
     * The rows a post-import catalogue should contain: each imported record, merged with the existing
     * record of the same code (if any) so that overridden fields keep their local values. Suppressed
     * codes are skipped.
     *
     * @param records     the parsed sheet, in file order.
     * @param byCode      existing records keyed by {@code code}, or {@code null} for none.
     * @param suppressed  codes to leave out, or {@code null} for none.
     * @return the resulting rows, with {@code ord} re-numbered 0..n-1 in list order.
     */
    public static List<ArticleRecord> importedRows(List<ArticleRecord> records,
                                                   Map<String, ArticleRecord> byCode,
                                                   Set<String> suppressed) {
        return importedRows(records, byCode, suppressed, null);
    }

    /**
     * As {@link #importedRows(List, Map, Set)}, but an imported record whose code has no exact match in
     * {@code byCode} is adopted (see {@link #adopted}) when {@code byTrimmedCode} holds a record under its
     * trimmed code.
     *
     * @param byTrimmedCode records to adopt from, keyed by trimmed code, or {@code null} for none.
     */
    public static List<ArticleRecord> importedRows(List<ArticleRecord> records,
                                                   Map<String, ArticleRecord> byCode,
                                                   Set<String> suppressed,
                                                   Map<String, ArticleRecord> byTrimmedCode) {
        List<ArticleRecord> out = new ArrayList<>();
        if (records == null) {
            return out;
        }
        for (ArticleRecord r : records) {
            // Suppression is checked first, so a suppressed code is left out even when a stored
            // record exists for it.
            if (suppressed != null && suppressed.contains(r.getCode())) {
                continue;
            }
            // The exact lookup uses the code untrimmed. A code with a stray space misses here and
            // falls through to the trimmed map.
            ArticleRecord existing = byCode == null ? null : byCode.get(r.getCode());
            ArticleRecord donor = null;
            // Adoption is tried only when there is no exact match.
            if (existing == null && byTrimmedCode != null) {
                donor = byTrimmedCode.get(trimmed(r.getCode()));
            }
            ArticleRecord row = merged(r, existing);
            // Adoption replaces the merged row outright. Of the donor, only its unit can survive,
            // and its other overrides are not carried.
            if (donor != null) {
                row = adopted(r, donor);
            }
            // Numbering by output size leaves no gaps for skipped codes: three records with the
            // middle one suppressed give ords 0 and 1.
            row.setOrd(out.size());
            out.add(row);
        }
        return out;
    }

    /**
     * The trimmed codes of {@code records} that {@code byCode} holds.
     */
    public static Set<String> adoptedCodes(List<ArticleRecord> records,
                                           Map<String, ArticleRecord> byCode) {
        Set<String> out = new HashSet<>();
        if (records == null || byCode == null) {
            return out;
        }
        for (ArticleRecord record : records) {
            // Codes are trimmed before the lookup, so byCode is read as keyed by trimmed code.
            // Duplicate codes collapse in the set.
            String code = trimmed(record.getCode());
            if (byCode.containsKey(code)) {
                out.add(code);
            }
        }
        return out;
    }

    /**
     * The imported record as a fresh row; when the sheet gives no unit but {@code donor} has one, the
     * donor's unit is kept and marked as the only overridden field.
     */
    public static ArticleRecord adopted(ArticleRecord imported, ArticleRecord donor) {
        ArticleRecord row = merged(imported, null);
        String localUnit = donor.getUnit();
        // Both units are judged after trimming, but the donor's unit is stored as it stands.
        if (trimmed(imported.getUnit()).isEmpty() && !trimmed(localUnit).isEmpty()) {
            row.setUnit(localUnit);
            row.setOverriddenFields(OverriddenFields.with("", ArticleRecord.FIELD_UNIT));
        }
        return row;
    }

    /**
     * Null reads as empty, so callers can test isEmpty without a null check.
     */
    public static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Overlays an imported record onto optional existing state. Code and {@code ord} come from the
     * import and the origin is always {@link ArticleRecord#ORIGIN_VALRINIA}; for every field listed in
     * {@code old}'s overridden fields the value of {@code old} is kept instead, and those overrides are
     * carried over.
     */
    public static ArticleRecord merged(ArticleRecord imported, ArticleRecord old) {
        ArticleRecord out = new ArticleRecord();
        out.setCode(imported.getCode());
        // importedRows overwrites this ord with the row's output position.
        out.setOrd(imported.getOrd());
        out.setOrigin(ArticleRecord.ORIGIN_VALRINIA);

        if (old == null) {
            out.setName(imported.getName());
            out.setPrice(imported.getPrice());
            out.setHasPrice(imported.getHasPrice());
            out.setBarcode(imported.getBarcode());
            out.setTaxRate(imported.getTaxRate());
            out.setRazvrstitev(imported.getRazvrstitev());
            out.setUnit(imported.getUnit());
            // A record with no earlier state starts with no overrides.
            out.setOverriddenFields("");
        } else {
            Set<String> flagged = OverriddenFields.parse(old.getOverriddenFields());
            out.setName(flagged.contains(ArticleRecord.FIELD_NAME) ? old.getName() : imported.getName());
            out.setBarcode(flagged.contains(ArticleRecord.FIELD_BARCODE) ? old.getBarcode() : imported.getBarcode());
            out.setTaxRate(flagged.contains(ArticleRecord.FIELD_TAX_RATE) ? old.getTaxRate() : imported.getTaxRate());
            out.setRazvrstitev(flagged.contains(ArticleRecord.FIELD_RAZVRSTITEV) ? old.getRazvrstitev() : imported.getRazvrstitev());
            out.setUnit(flagged.contains(ArticleRecord.FIELD_UNIT) ? old.getUnit() : imported.getUnit());
            // Price and hasPrice are kept or replaced together, so the flag always matches the
            // price it came with.
            boolean priceFlagged = flagged.contains(ArticleRecord.FIELD_PRICE);
            out.setPrice(priceFlagged ? old.getPrice() : imported.getPrice());
            out.setHasPrice(priceFlagged ? old.getHasPrice() : imported.getHasPrice());
            // The old override text is carried over verbatim, including for fields whose imported
            // value equals the kept one.
            out.setOverriddenFields(old.getOverriddenFields());
        }
        return out;
    }

    /**
     * The overridden fields an edit leaves behind: the record's existing overrides plus every field
     * whose value differs from {@code original}. A local article always returns {@code ""}.
     */
    public static String overridesAfterEdit(ArticleRecord updated, ArticleRecord original) {
        // Local articles never collect overrides, since no import replaces their values.
        if (updated.isLocal()) {
            return "";
        }
        List<String> changed = new ArrayList<>();
        // Getters read null as "", so null against "" counts as unchanged. The comparison is on
        // raw text, so "1,5" against "1,50" counts as a change. hasPrice is not compared.
        if (!updated.getName().equals(original.getName())) {
            changed.add(ArticleRecord.FIELD_NAME);
        }
        if (!updated.getPrice().equals(original.getPrice())) {
            changed.add(ArticleRecord.FIELD_PRICE);
        }
        if (!updated.getBarcode().equals(original.getBarcode())) {
            changed.add(ArticleRecord.FIELD_BARCODE);
        }
        if (!updated.getTaxRate().equals(original.getTaxRate())) {
            changed.add(ArticleRecord.FIELD_TAX_RATE);
        }
        if (!updated.getRazvrstitev().equals(original.getRazvrstitev())) {
            changed.add(ArticleRecord.FIELD_RAZVRSTITEV);
        }
        if (!updated.getUnit().equals(original.getUnit())) {
            changed.add(ArticleRecord.FIELD_UNIT);
        }
        // The record's existing override text is the base that the changed fields are added to.
        return OverriddenFields.with(updated.getOverriddenFields(), changed.toArray(new String[0]));
    }
}
