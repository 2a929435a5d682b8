/*
 * An immutable row produced by TotalPrice_ByTaxClass and written by signedRequest through
 * FursXml.amount. Its two amounts are rounded to cents and add up to the rate's rounded gross,
 * e.g. 10.00 plus 2.20 makes 12.20 at rate 22.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

/** Taxable base and VAT of one rate, in euros. */
public class SFurs_VAT {
    private final double taxRate;
    private final double taxableAmount;
    private final double taxAmount;

    public SFurs_VAT(double taxRate, double taxableAmount, double taxAmount) {
        this.taxRate = taxRate;
        this.taxableAmount = taxableAmount;
        this.taxAmount = taxAmount;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public double getTaxableAmount() {
        return taxableAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }
}
