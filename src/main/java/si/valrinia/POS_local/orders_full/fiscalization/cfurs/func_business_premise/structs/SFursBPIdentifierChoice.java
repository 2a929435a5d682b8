package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

/** Which of the two ways a premise is identified. */
public enum SFursBPIdentifierChoice {
    PremiseType,
    RealEstateBP
}
