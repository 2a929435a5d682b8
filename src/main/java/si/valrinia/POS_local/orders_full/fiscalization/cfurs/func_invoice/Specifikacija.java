package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

/** One order line for the tax breakdown: its amount with tax after discount, class and VAT rate. */
public class Specifikacija {
    final double amount;
    final int razvrstitev;
    final double taxRate;

    public Specifikacija(double amount, int razvrstitev, double taxRate) {
        this.amount = amount;
        this.razvrstitev = razvrstitev;
        this.taxRate = taxRate;
    }
}
