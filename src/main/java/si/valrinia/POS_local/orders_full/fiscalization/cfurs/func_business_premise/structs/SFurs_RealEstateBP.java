/*
 * An immutable pair of a property identifier and an address. The constructor keeps both references
 * as passed, so null is accepted and later changes to either referenced object show through the
 * getters.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

public class SFurs_RealEstateBP {
    private final SFurs_PropertyID propertyId;
    private final SFurs_Address address;

    public SFurs_RealEstateBP(SFurs_PropertyID propertyId, SFurs_Address address) {
        this.propertyId = propertyId;
        this.address = address;
    }

    public SFurs_PropertyID getPropertyId() {
        return propertyId;
    }

    public SFurs_Address getAddress() {
        return address;
    }
}
