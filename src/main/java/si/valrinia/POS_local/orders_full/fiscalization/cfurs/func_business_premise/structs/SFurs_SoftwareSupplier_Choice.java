package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

/** How the software supplier is named: by its Slovenian tax number. */
public enum SFurs_SoftwareSupplier_Choice {
    TaxNumber
}
