/*
 * Execute sums the lines per rate into a TreeMap plus a separate exempt total, then splits each
 * rounded gross sum into base and tax. Rounding is applied to the sums rather than to single
 * lines, and tax is gross minus base, so base plus tax always equals the rounded gross.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;

/**
 * Sums line amounts (tax included) per VAT rate and splits each sum into taxable base and tax,
 * rounded to cents. Lines at a rate of 0 are VAT exempt. Rates come out in ascending order.
 */
public class TotalPrice_ByTaxClass {

    public SFurs_TaxesPerSeller Execute(ArrayList<Specifikacija> specs) throws Exception {
        Map<Double, BigDecimal> grossByRate = new TreeMap<>();
        BigDecimal exempt = BigDecimal.ZERO;
        for (Specifikacija s : specs) {
            // A negative rate aborts the whole breakdown. An empty list yields no VAT entries and
            // an exempt amount of 0.
            if (s.taxRate < 0) throw new Exception("Neveljavna davčna stopnja: " + s.taxRate);
            BigDecimal amount = BigDecimal.valueOf(s.amount);
            if (s.taxRate == 0) {
                exempt = exempt.add(amount);
            } else {
                BigDecimal sum = grossByRate.get(s.taxRate);
                grossByRate.put(s.taxRate, sum == null ? amount : sum.add(amount));
            }
        }

        List<SFurs_VAT> vat = new ArrayList<>();
        for (Map.Entry<Double, BigDecimal> e : grossByRate.entrySet()) {
            // At rate 22, lines of 10.00 and 2.20 give a gross of 12.20. The taxable base is 1220
            // / 122 = 10.00 and the tax is 2.20.
            BigDecimal gross = e.getValue().setScale(2, RoundingMode.HALF_UP);
            BigDecimal taxable = gross.multiply(BigDecimal.valueOf(100))
                    .divide(BigDecimal.valueOf(100 + e.getKey()), 2, RoundingMode.HALF_UP);
            vat.add(new SFurs_VAT(e.getKey(), taxable.doubleValue(), gross.subtract(taxable).doubleValue()));
        }
        return new SFurs_TaxesPerSeller(vat, exempt.setScale(2, RoundingMode.HALF_UP).doubleValue());
    }
}
