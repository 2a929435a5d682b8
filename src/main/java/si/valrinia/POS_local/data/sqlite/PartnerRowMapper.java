/*
 * Converts between table rows of partner data and PartnerRecords. The constructor resolves, once
 * per header row, the column index of each attribute by caption, and toRecord reads data rows
 * through those indexes. The reverse direction is static: toRow writes fifteen columns in the
 * order of captions(). headerRow and toSifrant add a header built from captions() and one width
 * per column, so a sifrant produced here maps back through a PartnerRowMapper built from its own
 * first row.
 */
package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Maps adapter rows carrying partner columns onto {@link PartnerRecord}s
 * and back, addressing columns by caption. The relevant columns are resolved
 * once by (Slovenian) caption and everything else is ignored.
 */
public class PartnerRowMapper {

    /**
     * toSifrant gives every column this width: fifteen header columns get fifteen entries of 100.
     */
    private static final int DEFAULT_COLUMN_WIDTH = 100;

    /**
     * toRow writes "-1" or "0"; toRecord reads "0" or an empty value as false and any other text,
     * "-1" included, as true.
     */
    private static final String VAT_LIABLE_NO = "0";
    private static final String VAT_LIABLE_YES = "-1";

    // Captions we recognize, per attribute, in descending preference order.
    static final String[] CODE = {"Oznaka", "Šifra"};
    /**
     * Order matters: indexOf tries each caption against every column before moving to the next
     * caption, so a header ["Naziv","Partner"] resolves NAME to 1. Short entries such as "Dav" and
     * "Po" also match, in the prefix pass, captions that begin with them.
     */
    static final String[] NAME = {"Partner", "Naziv"};
    static final String[] TAX_NUMBER = {"Davčna številka", "Davčna", "Dav"};
    static final String[] VAT_ID = {"Identifikacijska številka", "ID za DDV", "ID"};
    static final String[] REGISTRATION_NUMBER = {"Matična številka", "Matična"};
    static final String[] VAT_LIABLE = {"Zavezanec za DDV"};
    static final String[] EMAIL = {"Email", "E-mail", "E-pošta"};
    static final String[] PHONE = {"Telefon", "Mobitel", "Mobilni telefon"};
    static final String[] STREET = {"Ulica", "Naslov"};
    static final String[] POST_CODE = {"Poštna številka", "Pošta", "Po"};
    static final String[] CITY = {"Kraj", "Mesto"};
    static final String[] FAX = {"Fax", "Faks"};
    static final String[] CONTACT = {"Kontakt"};
    static final String[] ESLOG_EXCHANGE = {"Izmenjava e-SLOG"};
    static final String[] ESLOG_BARCODES = {"Barkode e-SLOG"};

    /**
     * Column positions from the header; -1 means the column is absent, and valueAt then yields "".
     */
    private final int codeIndex;
    private final int nameIndex;
    private final int taxNumberIndex;
    private final int vatIdIndex;
    private final int streetIndex;
    private final int postCodeIndex;
    private final int cityIndex;
    private final int registrationNumberIndex;
    private final int vatLiableIndex;
    private final int emailIndex;
    private final int phoneIndex;
    private final int faxIndex;
    private final int contactIndex;
    private final int eslogExchangeIndex;
    private final int eslogBarcodesIndex;

    /**
     * Only code and name have fallbacks: with no matching caption, or no header at all, the code
     * is read from column 0 and the name from column 1.
     */
    public PartnerRowMapper(Row headerRow) {
        codeIndex = indexOf(headerRow, CODE, 0);
        nameIndex = indexOf(headerRow, NAME, 1);
        taxNumberIndex = indexOf(headerRow, TAX_NUMBER, -1);
        vatIdIndex = indexOf(headerRow, VAT_ID, -1);
        streetIndex = indexOf(headerRow, STREET, -1);
        postCodeIndex = indexOf(headerRow, POST_CODE, -1);
        cityIndex = indexOf(headerRow, CITY, -1);
        registrationNumberIndex = indexOf(headerRow, REGISTRATION_NUMBER, -1);
        vatLiableIndex = indexOf(headerRow, VAT_LIABLE, -1);
        emailIndex = indexOf(headerRow, EMAIL, -1);
        phoneIndex = indexOf(headerRow, PHONE, -1);
        faxIndex = indexOf(headerRow, FAX, -1);
        contactIndex = indexOf(headerRow, CONTACT, -1);
        eslogExchangeIndex = indexOf(headerRow, ESLOG_EXCHANGE, -1);
        eslogBarcodesIndex = indexOf(headerRow, ESLOG_BARCODES, -1);
    }

    /** Extracts a partner record from one data row, keeping the given order number. */
    public PartnerRecord toRecord(Row row, int ord) {
        // Null cell values become "". A null row or column list leaves the list empty, so every
        // text field of the record reads "".
        List<String> cells = new ArrayList<String>();
        if (row != null && row.columns != null) {
            for (Column column : row.columns) {
                String value = column.getValue();
                cells.add(value == null ? "" : value);
            }
        }

        PartnerRecord record = new PartnerRecord();
        record.setOrd(ord);
        record.setCode(valueAt(cells, codeIndex));
        record.setName(valueAt(cells, nameIndex));
        record.setTaxNumber(valueAt(cells, taxNumberIndex));
        record.setVatId(valueAt(cells, vatIdIndex));
        record.setStreet(valueAt(cells, streetIndex));
        record.setPostCode(valueAt(cells, postCodeIndex));
        record.setCity(valueAt(cells, cityIndex));
        record.setRegistrationNumber(valueAt(cells, registrationNumberIndex));
        record.setEmail(valueAt(cells, emailIndex));
        record.setPhone(valueAt(cells, phoneIndex));
        record.setFax(valueAt(cells, faxIndex));
        record.setContact(valueAt(cells, contactIndex));
        record.setEslogExchange(valueAt(cells, eslogExchangeIndex));
        record.setEslogBarcodes(valueAt(cells, eslogBarcodesIndex));
        // Trimmed before testing: " 0 " gives false, "-1" or "1" gives true, and a missing column
        // yields "" and false.
        record.setVatLiable(!VAT_LIABLE_NO.equals(valueAt(cells, vatLiableIndex).trim())
                && !valueAt(cells, vatLiableIndex).trim().isEmpty());
        return record;
    }

    /** Slovenian column captions for a partner sifrant, in our column order. */
    public static String[] captions() {
        // toRow writes its values in exactly this order, so a change to one must be matched in the
        // other, or a header caption no longer names the column under it.
        return new String[]{
                "Oznaka", "Partner", "Ulica", "Pošta", "Kraj", "Telefon", "Fax",
                "Kontakt", "Email", "Identifikacijska številka", "Davčna številka",
                "Zavezanec za DDV", "Matična številka", "Izmenjava e-SLOG",
                "Barkode e-SLOG"};
    }

    /** The caption row for a partner sifrant. */
    public static Row headerRow() {
        Row row = new Row();
        row.columns = new ArrayList<Column>();
        for (String caption : captions()) {
            row.columns.add(cell("Header", caption));
        }
        return row;
    }

    /** Serializes one partner record into an adapter row (without order number). */
    public static Row toRow(PartnerRecord record) {
        // Only the fifteen caption columns are written. Id, ord, origin and the overridden-fields
        // register are not part of the row, so a record read back through toRecord starts with the
        // default id and origin.
        Row row = new Row();
        row.columns = new ArrayList<Column>();
        row.columns.add(cell("Normal", record.getCode()));
        row.columns.add(cell("Normal", record.getName()));
        row.columns.add(cell("Normal", record.getStreet()));
        row.columns.add(cell("Normal", record.getPostCode()));
        row.columns.add(cell("Normal", record.getCity()));
        row.columns.add(cell("Normal", record.getPhone()));
        row.columns.add(cell("Normal", record.getFax()));
        row.columns.add(cell("Normal", record.getContact()));
        row.columns.add(cell("Normal", record.getEmail()));
        row.columns.add(cell("Normal", record.getVatId()));
        row.columns.add(cell("Normal", record.getTaxNumber()));
        row.columns.add(cell("Normal", record.isVatLiable() ? VAT_LIABLE_YES : VAT_LIABLE_NO));
        row.columns.add(cell("Normal", record.getRegistrationNumber()));
        row.columns.add(cell("Normal", record.getEslogExchange()));
        row.columns.add(cell("Normal", record.getEslogBarcodes()));
        return row;
    }

    /** Serializes a partner list into a full sifrant, header row included. */
    public static DllData toSifrant(List<PartnerRecord> records) {
        DllData sifrant = new DllData();
        sifrant.rows = new ArrayList<Row>();
        // The header is row 0, so records occupy rows 1 onward, and the column widths are counted
        // from the header's columns.
        sifrant.rows.add(headerRow());
        for (PartnerRecord record : records) {
            sifrant.rows.add(toRow(record));
        }
        sifrant.columnWidths = new ArrayList<Integer>();
        for (int i = 0; i < sifrant.rows.get(0).columns.size(); i++) {
            sifrant.columnWidths.add(DEFAULT_COLUMN_WIDTH);
        }
        return sifrant;
    }

    private static Column cell(String cellType, String value) {
        // Only cellType and value vary between cells, and a null value is written as "".
        return new Column("#FFFFFF", false, "#000000", "left", cellType, value != null ? value : "", "middle");
    }

    /**
     * Covers both an absent column (-1) and a data row shorter than the header.
     */
    private static String valueAt(List<String> cells, int index) {
        if (index < 0 || index >= cells.size()) {
            return "";
        }
        return cells.get(index);
    }

    /**
     * Runs two passes, exact equality over all captions and then startsWith over all captions, so
     * an exact match for any caption beats a prefix match for a preferred one. Example: header
     * ["Šifra","Naziv","Davčna št."] gives code 0 by the exact "Šifra" and tax number 2 by the
     * prefix "Davčna".
     */
    private static int indexOf(Row headerRow, String[] captions, int fallback) {
        if (headerRow == null || headerRow.columns == null) {
            return fallback;
        }
        for (String caption : captions) {
            for (int i = 0; i < headerRow.columns.size(); i++) {
                if (caption.equals(headerRow.columns.get(i).getValue())) {
                    return i;
                }
            }
        }
        for (String caption : captions) {
            for (int i = 0; i < headerRow.columns.size(); i++) {
                String value = headerRow.columns.get(i).getValue();
                if (value != null && value.startsWith(caption)) {
                    return i;
                }
            }
        }
        return fallback;
    }
}
