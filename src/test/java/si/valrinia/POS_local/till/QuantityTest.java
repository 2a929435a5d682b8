/*
 * Checks the three forms of a quantity. parse reads typed text with either decimal mark and treats
 * blank text as zero. stored gives a plain dot string rounded to hundredths, with no trailing
 * zeros. shown gives a comma string and passes text that is not a number through, trimmed.
 */
package si.valrinia.POS_local.till;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigDecimal;

/** The read, stored and shown forms of an order-line quantity. */
public class QuantityTest {

    @Test
    public void cellsReadWithCommaOrDotAndBlankIsZero() {
        // compareTo is used so that a difference in scale alone does not fail the check.
        assertEquals(0, new BigDecimal("1.5").compareTo(Quantity.parse("1,5")));
        assertEquals(0, new BigDecimal("1.5").compareTo(Quantity.parse(" 1.5 ")));
        // With the comma last, the dot in "1.234,5" is read as a thousands separator.
        assertEquals(0, new BigDecimal("1234.5").compareTo(Quantity.parse("1.234,5")));
        assertEquals(0, BigDecimal.ZERO.compareTo(Quantity.parse("")));
    }

    @Test(expected = NumberFormatException.class)
    public void textThatIsNoNumberIsRefused() {
        Quantity.parse("dva");
    }

    @Test
    public void storedFormIsPlainRoundedToHundredths() {
        assertEquals("2", Quantity.stored(new BigDecimal("2.00")));
        assertEquals("1.5", Quantity.stored(BigDecimal.valueOf(1.5)));
        assertEquals("0.3", Quantity.stored(BigDecimal.valueOf(0.1 + 0.2)));
        // 1.005 becomes 1.01, so a trailing 5 rounds up here, unlike half-even rounding, which
        // would give 1.00.
        assertEquals("1.01", Quantity.stored(new BigDecimal("1.005")));
        // 1E+3 is written out as 1000 rather than in exponent form.
        assertEquals("1000", Quantity.stored(new BigDecimal("1E+3")));
    }

    @Test
    public void shownFormHasADecimalCommaAndKeepsOtherText() {
        assertEquals("1,5", Quantity.shown(new BigDecimal("1.50")));
        assertEquals("3", Quantity.shown("3.0"));
        assertEquals("2,25", Quantity.shown("2,25"));
        assertEquals("pol", Quantity.shown(" pol "));
    }
}
