/*
 * Holds one business partner as a serializable bean. Its text getters turn a null field into the
 * empty string, so PartnerMerge can call equals and trim on them without null checks. The origin
 * tells imported rows (VALRINIA, the default) from locally created ones. The overridden-fields
 * register names, by the FIELD_ constants, which fields PartnerMerge.merged keeps from the local
 * row when an import arrives.
 */
package si.valrinia.POS_local.data.sqlite;

import java.io.Serializable;

/**
 * Local mirror of a business partner, identified by its business code.
 *
 * <p>Rows are either imported (origin VALRINIA) or created locally (origin
 * LOCAL).</p>
 *
 * <p>A field listed in {@link #overriddenFields} is a local override of an
 * imported row. Local rows are never overridden.</p>
 */
public class PartnerRecord implements Serializable {

    /**
     * Id of a row not yet stored, which every new record starts with; PartnerMerge.adopted sets
     * the matched local row's id instead, so the result carries the existing key.
     */
    public static final long NO_ID = 0L;

    /**
     * Compared by isLocal; PartnerMerge.merged always writes ORIGIN_VALRINIA, and
     * overridesAfterEdit returns an empty register for an ORIGIN_LOCAL row.
     */
    public static final String ORIGIN_VALRINIA = "valrinia";
    public static final String ORIGIN_LOCAL = "local";

    // Field names used in the overridden fields register.
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TAX_NUMBER = "tax_number";
    public static final String FIELD_VAT_ID = "vat_id";
    public static final String FIELD_STREET = "street";
    public static final String FIELD_POST_CODE = "post_code";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_REGISTRATION_NUMBER = "registration_number";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_FAX = "fax";
    public static final String FIELD_CONTACT = "contact";
    /**
     * The one boolean entry; PartnerMerge tests it with != and a direct contains check rather than
     * through pick or claim.
     */
    public static final String FIELD_VAT_LIABLE = "vat_liable";

    private long id = NO_ID;
    /**
     * PartnerMerge.importedRows rewrites this to the row's position in the merged result, starting
     * at 0, so skipped suppressed codes leave no gaps.
     */
    private int ord;
    /**
     * Kept untrimmed, so " 42" and "42" are different map keys; that is why importedRows also
     * looks rows up by trimmed code.
     */
    private String code;
    private String name;
    private String taxNumber;
    private String vatId;
    private String street;
    private String postCode;
    private String city;
    private String registrationNumber;
    private String email;
    private String phone;
    private boolean vatLiable;
    private String fax;
    private String contact;
    private String eslogExchange;
    private String eslogBarcodes;

    /**
     * New records, including those from PartnerRowMapper.toRecord, start as imported;
     * setOrigin(null) still reads back as VALRINIA.
     */
    private String origin = ORIGIN_VALRINIA;
    /**
     * Empty means no field is overridden; parsing and extending the register is done through
     * OverriddenFields.
     */
    private String overriddenFields = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOrd() {
        return ord;
    }

    public void setOrd(int ord) {
        this.ord = ord;
    }

    public String getCode() {
        // Every string getter follows this pattern: a null field reads as "", never null, so a
        // fresh record reports empty text.
        return code == null ? "" : code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxNumber() {
        return taxNumber == null ? "" : taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getVatId() {
        return vatId == null ? "" : vatId;
    }

    public void setVatId(String vatId) {
        this.vatId = vatId;
    }

    public String getStreet() {
        return street == null ? "" : street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostCode() {
        return postCode == null ? "" : postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city == null ? "" : city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegistrationNumber() {
        return registrationNumber == null ? "" : registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isVatLiable() {
        return vatLiable;
    }

    public void setVatLiable(boolean vatLiable) {
        this.vatLiable = vatLiable;
    }

    public String getFax() {
        return fax == null ? "" : fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getContact() {
        return contact == null ? "" : contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getEslogExchange() {
        return eslogExchange == null ? "" : eslogExchange;
    }

    public void setEslogExchange(String eslogExchange) {
        this.eslogExchange = eslogExchange;
    }

    public String getEslogBarcodes() {
        return eslogBarcodes == null ? "" : eslogBarcodes;
    }

    public void setEslogBarcodes(String eslogBarcodes) {
        this.eslogBarcodes = eslogBarcodes;
    }

    public String getOrigin() {
        // A null origin reads as VALRINIA, so isLocal() is false for it.
        return origin == null ? ORIGIN_VALRINIA : origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public boolean isLocal() {
        return ORIGIN_LOCAL.equals(getOrigin());
    }

    public String getOverriddenFields() {
        return overriddenFields == null ? "" : overriddenFields;
    }

    public void setOverriddenFields(String overriddenFields) {
        this.overriddenFields = overriddenFields;
    }

    /** Whether any field of this row is marked as overridden. */
    public boolean isOverridden() {
        // A null register reads as "" and so gives false.
        return !getOverriddenFields().isEmpty();
    }
}
