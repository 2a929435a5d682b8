/*
 * An immutable set of three integer property identifiers: the cadastral, building and
 * building-section numbers. All three fields are final, set once by the constructor and only read
 * back through getters.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

public class SFurs_PropertyID {
    private final int cadastralNumber;
    private final int buildingNumber;
    private final int buildingSectionNumber;

    /**
     * There are no range checks, so zero or negative numbers are stored as given.
     */
    public SFurs_PropertyID(int cadastralNumber, int buildingNumber, int buildingSectionNumber) {
        this.cadastralNumber = cadastralNumber;
        this.buildingNumber = buildingNumber;
        this.buildingSectionNumber = buildingSectionNumber;
    }

    public int getCadastralNumber() {
        return cadastralNumber;
    }

    public int getBuildingNumber() {
        return buildingNumber;
    }

    public int getBuildingSectionNumber() {
        return buildingSectionNumber;
    }
}
