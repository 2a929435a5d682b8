/*
 * Holds exactly one of the two identifier forms; each constructor sets the choice and leaves the
 * value of the other form null.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

/** Identifies a premise either by its movable type (A, B, C) or as real estate. */
public class SFurs_BPIdentifier {
    private final SFursBPIdentifierChoice choice;
    private final String premiseType;
    private final SFurs_RealEstateBP realEstateBP;

    public SFurs_BPIdentifier(String premiseType) {
        this.choice = SFursBPIdentifierChoice.PremiseType;
        this.premiseType = premiseType;
        this.realEstateBP = null;
    }

    public SFurs_BPIdentifier(SFurs_RealEstateBP realEstateBP) {
        this.choice = SFursBPIdentifierChoice.RealEstateBP;
        this.premiseType = null;
        this.realEstateBP = realEstateBP;
    }

    /**
     * Tells which getter holds a value; CFurs_BusinessPremise branches on it, and the getter for
     * the other form returns null.
     */
    public SFursBPIdentifierChoice getChoice() {
        return choice;
    }

    public String getPremiseType() {
        return premiseType;
    }

    public SFurs_RealEstateBP getRealEstateBP() {
        return realEstateBP;
    }
}
