/*
 * An immutable pair of a choice value, which says how the supplier is identified, and the
 * identifying string itself. The constructor stores both without validating the string.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

public class SFurs_SoftwareSupplier {
    private final SFurs_SoftwareSupplier_Choice choice;
    private final String item;

    public SFurs_SoftwareSupplier(SFurs_SoftwareSupplier_Choice choice, String item) {
        this.choice = choice;
        this.item = item;
    }

    public SFurs_SoftwareSupplier_Choice getChoice() {
        return choice;
    }

    public String getItem() {
        return item;
    }
}
