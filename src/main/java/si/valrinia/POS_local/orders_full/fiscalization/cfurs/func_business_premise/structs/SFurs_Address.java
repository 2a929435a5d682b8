/*
 * Holds a premise's street address, fixed at construction; CFurs_BusinessPremise writes it as the
 * Address element of a real-estate premise.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

public class SFurs_Address {
    private final String street;
    private final String houseNumber;
    /**
     * Optional: a null or blank value omits HouseNumberAdditional, while null in any other field
     * writes an empty element.
     */
    private final String houseNumberAdditional;
    private final String community;
    private final String city;
    /**
     * Kept as text, so the value is written exactly as given.
     */
    private final String postalCode;

    public SFurs_Address(String street, String houseNumber, String houseNumberAdditional,
                         String community, String city, String postalCode) {
        this.street = street;
        this.houseNumber = houseNumber;
        this.houseNumberAdditional = houseNumberAdditional;
        this.community = community;
        this.city = city;
        this.postalCode = postalCode;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getHouseNumberAdditional() {
        return houseNumberAdditional;
    }

    public String getCommunity() {
        return community;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
