package si.valrinia.POS_local.data.sqlite;

import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/**
 * A record of a fiscal-data snapshot registered with FURS: a registration
 * or a closure. The latest non-closure row is the current premises.
 */
public class PremiseRegistration {

    /**
     * Values for origin. New rows start as ORIGIN_DEVICE unless of() or the caller sets another.
     */
    public static final String ORIGIN_DEVICE = "device";
    public static final String ORIGIN_MIGRATED = "migrated";
    public static final String ORIGIN_RESTORED = "restored";

    public long id;
    public String taxNumber = "";
    public String businessPremiseId = "";
    public String electronicDeviceId = "";
    public boolean vatLiable;
    public String premiseType = "";
    /**
     * Numeric fields default to 0 when the snapshot or row leaves them unset.
     */
    public int cadastralNumber;
    public int buildingNumber;
    public int buildingSectionNumber;
    public String street = "";
    public String houseNumber = "";
    public String houseNumberAdditional = "";
    public String community = "";
    public String city = "";
    public String postalCode = "";

    /** Date the registration became effective, or null. */
    public String validityFrom;
    /** When the request was sent to FURS, or null. */
    public String sentAt;
    /** When this row was accepted; the store fills in the current time if null. */
    public String acceptedAt;
    /** true for a closure row. */
    public boolean closure;

    /**
     * of() overwrites this with the caller's argument, which may be null.
     */
    public String origin = ORIGIN_DEVICE;

    /** Fiscal-data snapshot of this registration. */
    public FursFiscalData toFiscalData() {
        // Copies only the premise fields. The id, the three timestamps, the closure flag and the
        // origin are not part of the snapshot.
        FursFiscalData fd = new FursFiscalData();
        fd.setTaxnum(taxNumber);
        fd.setBusinessPremiseId(businessPremiseId);
        fd.setElectronicDeviceId(electronicDeviceId);
        fd.setDavcniZavezanec(vatLiable);
        fd.setPremiseType(premiseType);
        fd.setCadastralNumber(cadastralNumber);
        fd.setBuildingNumber(buildingNumber);
        fd.setBuildingSectionNumber(buildingSectionNumber);
        fd.setStreet(street);
        fd.setHouseNumber(houseNumber);
        fd.setHouseNumberAdditional(houseNumberAdditional);
        fd.setCommunity(community);
        fd.setCity(city);
        fd.setPostalCode(postalCode);
        return fd;
    }

    /**
     * Builds an unsaved row: id stays 0 and the timestamps stay null until record() stores it.
     * Null strings in the snapshot become "".
     */
    public static PremiseRegistration of(FursFiscalData fd, String origin, boolean closure) {
        PremiseRegistration r = new PremiseRegistration();
        r.taxNumber = text(fd.getTaxnum());
        r.businessPremiseId = text(fd.getBusinessPremiseId());
        r.electronicDeviceId = text(fd.getElectronicDeviceId());
        r.vatLiable = fd.isDavcniZavezanec();
        r.premiseType = text(fd.getPremiseType());
        r.cadastralNumber = fd.getCadastralNumber();
        r.buildingNumber = fd.getBuildingNumber();
        r.buildingSectionNumber = fd.getBuildingSectionNumber();
        r.street = text(fd.getStreet());
        r.houseNumber = text(fd.getHouseNumber());
        r.houseNumberAdditional = text(fd.getHouseNumberAdditional());
        r.community = text(fd.getCommunity());
        r.city = text(fd.getCity());
        r.postalCode = text(fd.getPostalCode());
        r.origin = origin;
        r.closure = closure;
        return r;
    }

    /**
     * Keeps string fields non-null so every column gets a value on insert.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }
}
