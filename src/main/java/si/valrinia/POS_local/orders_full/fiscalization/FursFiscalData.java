package si.valrinia.POS_local.orders_full.fiscalization;

import com.google.gson.annotations.SerializedName;

/**
 * The FURS numbers that identify this fiscal device for every fiscal receipt
 * (poslovni prostor + elektronska naprava).
 *
 * <p>Holds the identifying codes, the premise type and the business-premise
 * address/cadastral data required to close the premise ({@code closedAt} marks it closed).</p>
 */
public class FursFiscalData {

    /**
     * The SerializedName keys are the JSON that GPersistentFursData stores. Renaming a key makes
     * stored data read back with that field at its default value (false, 0 or null).
     */
    @SerializedName("davcni_zavezanec") private boolean davcniZavezanec;
    @SerializedName("taxnum") private String taxnum;
    @SerializedName("business_premise_id") private String businessPremiseId;
    @SerializedName("electronic_device_id") private String electronicDeviceId;

    // Type of business premise; when set it identifies the premise instead of the
    // real-estate address.
    @SerializedName("premise_type") private String premiseType;

    // Business-premise address and cadastral identifiers — required to close the premise.
    @SerializedName("cadastral_number") private int cadastralNumber;
    /**
     * buildingNumber and buildingSectionNumber are sent exactly as stored, 0 included. Before a
     * closure by address, only cadastralNumber is checked, and it must be greater than 0.
     */
    @SerializedName("building_number") private int buildingNumber;
    @SerializedName("building_section_number") private int buildingSectionNumber;
    /**
     * For a closure by address, street, city and postalCode must be non-blank. houseNumber is
     * passed through without a check.
     */
    @SerializedName("street") private String street;
    @SerializedName("house_number") private String houseNumber;
    /**
     * May be null. The closure request trims it and sends "" for null, and it also sends "" for a
     * null community.
     */
    @SerializedName("house_number_additional") private String houseNumberAdditional;
    @SerializedName("community") private String community;
    @SerializedName("city") private String city;
    @SerializedName("postal_code") private String postalCode;

    // Epoch millis at which the business premise was closed with FURS; 0 while it is open.
    // Set by {@link PremiseClosure} once FURS accepts the closure.
    @SerializedName("closed_at") private long closedAt;

    public long getClosedAt() { return closedAt; }
    public void setClosedAt(long closedAt) { this.closedAt = closedAt; }
    /**
     * Any positive value counts as closed. 0 counts as open, and so would a negative value. 0 is
     * also what Gson leaves when closed_at is absent from the stored JSON.
     */
    public boolean isClosed() { return closedAt > 0; }

    // Epoch millis of the registration.
    @SerializedName("registered_at") private long registeredAt;

    public long getRegisteredAt() { return registeredAt; }
    public void setRegisteredAt(long registeredAt) { this.registeredAt = registeredAt; }

    public boolean isDavcniZavezanec() { return davcniZavezanec; }
    public void setDavcniZavezanec(boolean davcniZavezanec) { this.davcniZavezanec = davcniZavezanec; }

    public String getTaxnum() { return taxnum; }
    public void setTaxnum(String taxnum) { this.taxnum = taxnum; }

    public String getBusinessPremiseId() { return businessPremiseId; }
    public void setBusinessPremiseId(String businessPremiseId) { this.businessPremiseId = businessPremiseId; }

    public String getElectronicDeviceId() { return electronicDeviceId; }
    public void setElectronicDeviceId(String electronicDeviceId) { this.electronicDeviceId = electronicDeviceId; }

    public String getPremiseType() { return premiseType; }
    public void setPremiseType(String premiseType) { this.premiseType = premiseType; }

    public int getCadastralNumber() { return cadastralNumber; }
    public void setCadastralNumber(int cadastralNumber) { this.cadastralNumber = cadastralNumber; }

    public int getBuildingNumber() { return buildingNumber; }
    public void setBuildingNumber(int buildingNumber) { this.buildingNumber = buildingNumber; }

    public int getBuildingSectionNumber() { return buildingSectionNumber; }
    public void setBuildingSectionNumber(int buildingSectionNumber) { this.buildingSectionNumber = buildingSectionNumber; }

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }

    public String getHouseNumber() { return houseNumber; }
    public void setHouseNumber(String houseNumber) { this.houseNumber = houseNumber; }

    public String getHouseNumberAdditional() { return houseNumberAdditional; }
    public void setHouseNumberAdditional(String houseNumberAdditional) { this.houseNumberAdditional = houseNumberAdditional; }

    public String getCommunity() { return community; }
    public void setCommunity(String community) { this.community = community; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
}
