package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure merge rules for business partners. Free of Android and SQLite types.
 * See {@link PartnerRecord} for the fields handled here.
 */
public final class PartnerMerge {

    /**
     * Holds only static merge rules, so it is never instantiated.
     */
    private PartnerMerge() {
    }

    /**
     * Same as {@link #importedRows(List, Map, Set, Map)} without the lookup by
     * trimmed code.
     */
    public static List<PartnerRecord> importedRows(List<PartnerRecord> importedRows,
                                                   Map<String, PartnerRecord> localByCode,
                                                   Set<String> suppressedCodes) {
        // Passing null for the trimmed-code map turns off the lenient lookup, so only exact code
        // matches merge.
        return importedRows(importedRows, localByCode, suppressedCodes, null);
    }

    /**
     * Merges a freshly imported list with the records already stored locally and
     * returns the merged imported rows, suppressed codes filtered out and order
     * numbers rewritten.
     *
     * A local row with exactly the same code is merged via {@link #merged}: fields
     * listed in its overridden fields keep the local value, all others take the
     * import. Without an exact match, a local row found under the trimmed code is
     * adopted via {@link #adopted}. With no local row the imported row is taken as is.
     *
     * @param importedRows         fresh rows parsed from the import file, in file order
     * @param localByCode          current local rows keyed by code, exact spelling
     * @param suppressedCodes      codes suppressed locally; skipped entirely
     * @param localByTrimmedCode   current local rows keyed by the <em>trimmed</em>
     *                             code, or {@code null} to skip the lenient pass
     */
    public static List<PartnerRecord> importedRows(List<PartnerRecord> importedRows,
                                                   Map<String, PartnerRecord> localByCode,
                                                   Set<String> suppressedCodes,
                                                   Map<String, PartnerRecord> localByTrimmedCode) {
        List<PartnerRecord> result = new ArrayList<PartnerRecord>();
        // A null import gives an empty list, never null.
        if (importedRows == null) {
            return result;
        }
        for (PartnerRecord imported : importedRows) {
            // Suppression compares the exact code as returned by getCode(), where null reads as
            // "". A suppressed "42" does not skip an imported " 42".
            if (suppressedCodes != null && suppressedCodes.contains(imported.getCode())) {
                continue;
            }
            // A null map is treated as "no local rows", so every row falls through to the trimmed
            // lookup or is taken as is.
            PartnerRecord local = localByCode == null
                    ? null : localByCode.get(imported.getCode());
            // The trimmed lookup runs only when the exact lookup misses, so an exact match always
            // wins.
            if (local == null && localByTrimmedCode != null) {
                // Same business code under different padding: adopt the row
                // already on the device instead of duplicating it.
                PartnerRecord spelledTheSame =
                        localByTrimmedCode.get(trimmed(imported.getCode()));
                if (spelledTheSame != null) {
                    PartnerRecord adopted = adopted(imported, spelledTheSame);
                    // The order number is the position in the result, so suppressed rows leave no
                    // gaps. With five imported rows and the second suppressed, the order numbers
                    // are 0 to 3.
                    adopted.setOrd(result.size());
                    result.add(adopted);
                    continue;
                }
            }
            // With no match in either map, local is null and the imported row is taken unchanged.
            PartnerRecord merged = merged(imported, local);
            merged.setOrd(result.size());
            result.add(merged);
        }
        return result;
    }

    /**
     * Builds the imported row under the id of a local row matched by trimmed code.
     *
     * <p>Every text field takes the imported value, except where the import is
     * empty and the local value is not: there the local value is kept and the
     * field is recorded as overridden.
     */
    public static PartnerRecord adopted(PartnerRecord imported, PartnerRecord local) {
        // Starts from the plain import, so code, origin, eSLOG fields and the VAT flag always come
        // from the import. The VAT flag is never kept from the local row here.
        PartnerRecord adopted = merged(imported, null);
        // Carries the local row's id, so the result refers to the existing row instead of a new
        // one.
        adopted.setId(local.getId());
        List<String> overridden = new ArrayList<String>();
        // "Empty" means blank after trimming. An imported name of "  " with local name "Foo" keeps
        // "Foo" and records the name field as overridden.
        adopted.setName(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_NAME,
                imported.getName(), local.getName()));
        adopted.setTaxNumber(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_TAX_NUMBER,
                imported.getTaxNumber(), local.getTaxNumber()));
        adopted.setVatId(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_VAT_ID,
                imported.getVatId(), local.getVatId()));
        adopted.setStreet(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_STREET,
                imported.getStreet(), local.getStreet()));
        adopted.setPostCode(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_POST_CODE,
                imported.getPostCode(), local.getPostCode()));
        adopted.setCity(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_CITY,
                imported.getCity(), local.getCity()));
        adopted.setRegistrationNumber(keepIfExportedEmpty(overridden,
                PartnerRecord.FIELD_REGISTRATION_NUMBER,
                imported.getRegistrationNumber(), local.getRegistrationNumber()));
        adopted.setEmail(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_EMAIL,
                imported.getEmail(), local.getEmail()));
        adopted.setPhone(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_PHONE,
                imported.getPhone(), local.getPhone()));
        adopted.setFax(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_FAX,
                imported.getFax(), local.getFax()));
        adopted.setContact(keepIfExportedEmpty(overridden, PartnerRecord.FIELD_CONTACT,
                imported.getContact(), local.getContact()));
        // The list starts from an empty base. The local row's earlier overrides are not passed in,
        // so only the fields kept just above are listed.
        adopted.setOverriddenFields(OverriddenFields.with(
                "", overridden.toArray(new String[0])));
        return adopted;
    }

    /**
     * The code trimmed; {@code null} becomes the empty string.
     */
    public static String trimmed(String code) {
        // trim() removes leading and trailing whitespace and control characters, so "\t42 "
        // becomes "42".
        return code == null ? "" : code.trim();
    }

    /**
     * The field is appended to the list only when the local value is chosen.
     */
    private static String keepIfExportedEmpty(List<String> overridden, String field, String imported, String local) {
        if (trimmed(imported).isEmpty() && !trimmed(local).isEmpty()) {
            overridden.add(field);
            return local;
        }
        return imported;
    }

    /**
     * Produces the row that replaces the local row for one code. With no local
     * row the imported values are taken as they are. With a local row the fields
     * listed in its overridden fields keep the local value and all others take
     * the import.
     */
    public static PartnerRecord merged(PartnerRecord imported, PartnerRecord local) {
        // The id is never copied from local here, so the result carries NO_ID unless the caller
        // sets one, as adopted() does.
        PartnerRecord merged = new PartnerRecord();
        merged.setCode(imported.getCode());
        // importedRows() overwrites this with the row's position in the result.
        merged.setOrd(imported.getOrd());
        // The origin is always VALRINIA, whatever the local row's origin was.
        merged.setOrigin(PartnerRecord.ORIGIN_VALRINIA);
        // The eSLOG fields cannot be overridden and always follow the import.
        merged.setEslogExchange(imported.getEslogExchange());
        merged.setEslogBarcodes(imported.getEslogBarcodes());
        if (local == null) {
            // The whole row is the export.
            merged.setName(imported.getName());
            merged.setTaxNumber(imported.getTaxNumber());
            merged.setVatId(imported.getVatId());
            merged.setStreet(imported.getStreet());
            merged.setPostCode(imported.getPostCode());
            merged.setCity(imported.getCity());
            merged.setRegistrationNumber(imported.getRegistrationNumber());
            merged.setEmail(imported.getEmail());
            merged.setPhone(imported.getPhone());
            merged.setFax(imported.getFax());
            merged.setContact(imported.getContact());
            merged.setVatLiable(imported.isVatLiable());
            // A row with no local counterpart starts with no overrides.
            merged.setOverriddenFields("");
            return merged;
        }
        // The tokens are the PartnerRecord FIELD_* names. Any other token matches no field.
        Set<String> overridden = OverriddenFields.parse(local.getOverriddenFields());
        merged.setName(pick(overridden, PartnerRecord.FIELD_NAME, local.getName(), imported.getName()));
        merged.setTaxNumber(pick(overridden, PartnerRecord.FIELD_TAX_NUMBER, local.getTaxNumber(), imported.getTaxNumber()));
        merged.setVatId(pick(overridden, PartnerRecord.FIELD_VAT_ID, local.getVatId(), imported.getVatId()));
        merged.setStreet(pick(overridden, PartnerRecord.FIELD_STREET, local.getStreet(), imported.getStreet()));
        merged.setPostCode(pick(overridden, PartnerRecord.FIELD_POST_CODE, local.getPostCode(), imported.getPostCode()));
        merged.setCity(pick(overridden, PartnerRecord.FIELD_CITY, local.getCity(), imported.getCity()));
        merged.setRegistrationNumber(pick(overridden, PartnerRecord.FIELD_REGISTRATION_NUMBER, local.getRegistrationNumber(), imported.getRegistrationNumber()));
        merged.setEmail(pick(overridden, PartnerRecord.FIELD_EMAIL, local.getEmail(), imported.getEmail()));
        merged.setPhone(pick(overridden, PartnerRecord.FIELD_PHONE, local.getPhone(), imported.getPhone()));
        merged.setFax(pick(overridden, PartnerRecord.FIELD_FAX, local.getFax(), imported.getFax()));
        merged.setContact(pick(overridden, PartnerRecord.FIELD_CONTACT, local.getContact(), imported.getContact()));
        // The VAT flag is a boolean, so it gets its own override check instead of going through
        // pick().
        merged.setVatLiable(overridden.contains(PartnerRecord.FIELD_VAT_LIABLE)
                ? local.isVatLiable() : imported.isVatLiable());
        // The local override list is kept verbatim, so a field stays overridden across later
        // imports.
        merged.setOverriddenFields(local.getOverriddenFields());
        return merged;
    }

    /**
     * What the overridden fields must become after the user saves edited row
     * values: the existing ones plus every field that changed. An edit to a
     * local record claims nothing.
     */
    public static String overridesAfterEdit(PartnerRecord edited, PartnerRecord original) {
        // A locally created row returns "" even if it already carries overrides.
        if (edited.isLocal()) {
            return "";
        }
        // The getters map null to "", so null versus "" is not a change. A difference only in
        // whitespace is a change.
        List<String> changed = new ArrayList<String>();
        claim(changed, PartnerRecord.FIELD_NAME, edited.getName(), original.getName());
        claim(changed, PartnerRecord.FIELD_TAX_NUMBER, edited.getTaxNumber(), original.getTaxNumber());
        claim(changed, PartnerRecord.FIELD_VAT_ID, edited.getVatId(), original.getVatId());
        claim(changed, PartnerRecord.FIELD_STREET, edited.getStreet(), original.getStreet());
        claim(changed, PartnerRecord.FIELD_POST_CODE, edited.getPostCode(), original.getPostCode());
        claim(changed, PartnerRecord.FIELD_CITY, edited.getCity(), original.getCity());
        claim(changed, PartnerRecord.FIELD_REGISTRATION_NUMBER, edited.getRegistrationNumber(), original.getRegistrationNumber());
        claim(changed, PartnerRecord.FIELD_EMAIL, edited.getEmail(), original.getEmail());
        claim(changed, PartnerRecord.FIELD_PHONE, edited.getPhone(), original.getPhone());
        claim(changed, PartnerRecord.FIELD_FAX, edited.getFax(), original.getFax());
        claim(changed, PartnerRecord.FIELD_CONTACT, edited.getContact(), original.getContact());
        if (edited.isVatLiable() != original.isVatLiable()) {
            changed.add(PartnerRecord.FIELD_VAT_LIABLE);
        }
        // The changed fields are added to the edited row's current overrides, not to the
        // original's.
        return OverriddenFields.with(edited.getOverriddenFields(),
                changed.toArray(new String[0]));
    }

    private static String pick(Set<String> overridden, String field, String local, String imported) {
        return overridden.contains(field) ? local : imported;
    }

    /**
     * Both values come from getters that never return null, so equals() cannot throw here.
     */
    private static void claim(List<String> changed, String field, String edited, String original) {
        if (!edited.equals(original)) {
            changed.add(field);
        }
    }
}
