/*
 * Checks the UPN QR payment block of an invoice. This covers the fields of the QR payload, the
 * validation of Slovenian IBANs and how the settings report the first missing or invalid piece. It
 * also checks when the block is printed: only for an enabled setting, a TRR payment and an invoice
 * that is not a storno. The last test logs in with the fixture's article list and builds an order
 * view model from a table cursor. It then sets the invoice header and IBAN in persistent storage
 * before asking for the block.
 */
package si.valrinia.POS_local.upn_qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_finishing.OrderViewModelCreator;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillFixture;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;

/** The UPN QR block of an invoice: when it is printed, its payload and lines, the IBAN and the settings. */
@RunWith(RobolectricTestRunner.class)
public class UpnQrTest {

    /**
     * Written in groups of four, the form Iban.grouped produces.
     */
    private static final String IBAN = "SI56 1910 0000 0123 438";

    private static UpnQrRecipient recipient() {
        return new UpnQrRecipient("Kavarna Lipa d.o.o.", "Glavni trg 1", "1000 Ljubljana", IBAN, "GDSV");
    }

    @Test
    public void thePayloadCarriesAmountReferenceDueDateAndItsLength() {
        java.util.Date invoiced = new GregorianCalendar(2026, Calendar.JANUARY, 28).getTime();
        // The empty argument is passed through unchanged, and 2026 is the year argument that ends
        // the reference.
        String content = UpnQrContent.of(12.5, "26-00012", "", 2026,
                UpnQrContent.dueDate(invoiced, 8), recipient());
        String[] f = UpnQrContent.fields(content);

        assertEquals("UPNQR", f[0]);
        // 12.5 euro becomes 1250 cents, zero-padded to 11 digits.
        assertEquals("00000001250", f[UpnQrContent.AMOUNT]);
        // The invoice number 26-00012 loses its dash to give 2600012. That is prefixed with SI00
        // and followed by a dash and the year argument.
        assertEquals("SI002600012-2026", f[UpnQrContent.REFERENCE]);
        assertEquals("Plačilo računa 2600012", f[UpnQrContent.PURPOSE]);
        // The due date is eight days after the invoice date, written as day.month.year.
        assertEquals("05.02.2026", f[UpnQrContent.DUE_DATE]);
        // The payload carries the IBAN without the spaces used in the recipient.
        assertEquals("SI56191000000123438", f[UpnQrContent.RECIPIENT_IBAN]);
        // Field 19 holds the payload's length less 4.
        assertEquals(content.length() - 4, Integer.parseInt(f[19]));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anInvalidIbanBuildsNoPayload() {
        // Changing the IBAN's last digit breaks its checksum, so no payload is built.
        UpnQrContent.of(1, "7", "", 2026, new java.util.Date(),
                new UpnQrRecipient("A", "B", "C", "SI56 1910 0000 0123 439", "GDSV"));
    }

    @Test
    public void ibansMustBeSlovenianWithAValidChecksum() {
        // Surrounding spaces and lower case are accepted. A wrong check digit and an IBAN from
        // another country are refused.
        assertTrue(Iban.isValidSlovenian(" si56191000000123438 "));
        assertFalse(Iban.isValidSlovenian("SI56191000000123439"));
        assertFalse(Iban.isValidSlovenian("DE89370400440532013000"));
        assertEquals(IBAN, Iban.grouped("SI56191000000123438"));
    }

    @Test
    public void settingsNameTheFirstMissingPieceOrNothing() {
        // With nothing set, the company name is the first piece reported missing.
        assertEquals("v glavi računa ni imena podjetja", UpnQrSettings.problem());
        Map<String, String> header = new HashMap<>();
        header.put("Ime podjetja", "Kavarna Lipa");
        header.put("Naslov", "Glavni trg 1");
        header.put("Poštna številka", "1000");
        header.put("Mesto", "Ljubljana");
        PersistentMap.Set("persistInvoiceHeaderContent", header);
        // Once the header is complete, the IBAN is the next piece reported.
        assertEquals("IBAN prejemnika ni vpisan", UpnQrSettings.problem());
        GPersistentString.Set(UpnQrSettings.IBAN, IBAN);
        assertNull(UpnQrSettings.problem());
        // The recipient's city joins the postal number and the town from the header.
        assertEquals("1000 Ljubljana", UpnQrSettings.recipient().city);

        GPersistentString.Set(UpnQrSettings.KODA_NAMENA, "GD5V");
        assertEquals("koda namena GD5V ni veljavna", UpnQrSettings.problem());
        // 366 days is refused as a payment term, and the result is null.
        assertNull(UpnQrSettings.parseDays("366"));
    }

    @Test
    public void aTrrInvoiceCarriesTheBlockButCashAndStornoDoNot() throws Exception {
        // The login imports the article list, so article 201 is Torta at 3,50.
        TillFixture.logIn(false);
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(1);
        TillOrder.add(cursor, "201");
        TillOrder.add(cursor, "201");
        // The payment method TRR is the one case where the block can be printed.
        OrderViewModel order = new OrderViewModelCreator(cursor, GGlobals.vpisaniOperater).setAllValues("", "TRR");
        order.setInvoiceNumber("26-00012");
        Map<String, String> header = new HashMap<>();
        header.put("Ime podjetja", "Kavarna Lipa");
        header.put("Naslov", "Glavni trg 1");
        header.put("Poštna številka", "1000");
        header.put("Mesto", "Ljubljana");
        PersistentMap.Set("persistInvoiceHeaderContent", header);
        GPersistentString.Set(UpnQrSettings.IBAN, IBAN);
        // Even with complete settings, the block is empty until it is switched on.
        assertTrue(UpnQrBlock.forRacun(order, "", 32).isEmpty());

        GPersistentString.Set(UpnQrSettings.VKLOP, "true");
        List<String> lines = UpnQrBlock.forRacun(order, "", 32);
        // Two Torta at 3,50 make 7,00.
        assertTrue(lines.toString(), lines.contains("ZNESEK EUR: 7,00"));
        assertTrue(lines.contains("Namen: Plačilo računa 2600012"));
        assertTrue(lines.contains("SI56 1910 0000 0123 438"));
        // The QR code itself is the last line, a printer command.
        assertTrue(lines.get(lines.size() - 1).startsWith("{C{C{<upnqr>"));

        order.setPaymentMethod("Gotovina");
        // Paying cash drops the block, and so does a storno invoice paid by TRR.
        assertTrue(UpnQrBlock.forRacun(order, "", 32).isEmpty());
        order.setPaymentMethod("TRR");
        order.setIsStornoInvoice(true);
        assertTrue(UpnQrBlock.forRacun(order, "", 32).isEmpty());
        TillFixture.logOut();
    }
}
