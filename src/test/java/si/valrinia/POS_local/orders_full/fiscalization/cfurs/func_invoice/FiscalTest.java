/*
 * Exercises invoice fiscalisation with a throwaway RSA certificate made by keytool. It covers
 * InvoiceFoReal.regular on till orders, CFurs_Invoice's ZOI and signed request, the tax-breakdown
 * classes, and PersistedFiscallizationCertificate's password check. makeCertificate and
 * registeredDevice are public statics that RegistrationTest and PremiseTest also call, so p12 and
 * PASSWORD are shared between classes, and makeCertificate has to run before registeredDevice
 * because the latter stores p12. Every fiscal call is expected to fail, and fursCallFailure
 * returns the failure's message so a test can tell which check stopped the call.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.order_finishing.OrderViewModelCreator;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_Invoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ZOI;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillFixture;

/**
 * Fiscalising an invoice up to the FURS call (which the test JVM cannot reach): tax breakdown,
 * ZOI, QR text, XML signature and the device certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalTest {

    /** A PKCS#12 certificate made with the JDK's keytool, as FURS issues one per taxpayer. */
    public static byte[] p12;
    /**
     * Protects both the keystore and the key, and RegistrationTest puts it into the uploaded
     * file's name.
     */
    public static final String PASSWORD = "geslo1";

    private Context context;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        // createTempFile yields a unique path; the empty file is then deleted so that keytool
        // creates the keystore itself instead of finding an empty file there.
        File store = File.createTempFile("furs", ".p12");
        store.delete();
        // Uses the keytool of the running JDK. The alias "furs" is the one that privateKey and
        // certificate look up, and the CN carries the same tax number 12345678 that the tests use
        // for the premise.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "furs", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-dname", "CN=12345678, O=Test", "-validity", "30").redirectErrorStream(true).start();
        // The process output is merged but never read; only the exit code 0 is required.
        assertEquals(0, keytool.waitFor());
        p12 = Files.readAllBytes(store.toPath());
        // Once read, the keystore exists only in memory in p12.
        store.delete();
    }

    /** An operator logged in, the device's certificate stored and the premise registered. */
    public static void registeredDevice(Context context, boolean vatPayer) throws Exception {
        TillFixture.logIn(false);
        // Kept distinct from the premise tax number 12345678, so the two cannot be mistaken for
        // each other in a request.
        GGlobals.vpisaniOperater.taxnum = "87654321";
        // Stored as Base64 without line breaks. aWrongPasswordKeepsTheStoredCertificate relies on
        // this copy surviving a failed replacement.
        PersistedFiscallizationCertificate.storeCertificate(context, Base64.encodeToString(p12, Base64.NO_WRAP), PASSWORD);
        FursFiscalData data = new FursFiscalData();
        data.setTaxnum("12345678");
        data.setBusinessPremiseId("PP1");
        data.setElectronicDeviceId("B1");
        data.setDavcniZavezanec(vatPayer);
        // Persisted as Gson JSON; GPersistentFursData.GetOrNull reads it back, as PremiseTest
        // does.
        GPersistentFursData.Set(GsonProvider.get().toJson(data));
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        registeredDevice(context, true);
    }

    /** The till's order of table 1, made into an invoice numbered 7 as the till does. */
    private static OrderViewModel invoice(String... barcodes) throws Exception {
        // Clearing the cursor keeps articles left by earlier tests out of this invoice.
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(1);
        cursor.clearOrderList();
        for (String barcode : barcodes) cursor.addArticleOnOrderList(GGlobals.barkodaToRow(barcode));
        OrderViewModel order = new OrderViewModelCreator(cursor, GGlobals.vpisaniOperater).setAllValues("", "Gotovina");
        // Numbered by hand, because a fiscal call on an order without a number is refused, as
        // invoiceWithoutNumberOrAlreadyFiscalisedIsNotSent shows.
        order.setInvoiceNumber("7");
        return order;
    }

    /**
     * String.valueOf turns a null message into "null", so the callers' contains checks never hit a
     * NullPointerException. fail always throws, but Java still needs the return after it.
     */
    private static String fursCallFailure(InvoiceFoReal fiscal, Context context, OrderViewModel order) {
        try {
            fiscal.regular(context, order);
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
        fail("FURS cannot be reached from a test");
        return null;
    }

    @Test
    public void invoiceGetsZoiAndQrBeforeTheFursCallAndKeepsThemForTheRetry() throws Exception {
        // Per the tax-breakdown test, 3830001 is the 1.20 article at 22 % and 3830201 the 3.50
        // article at 9.5 %.
        OrderViewModel order = invoice("3830001", "3830001", "3830201");
        List<String> calculated = new ArrayList<>();
        // The listener collects each ZOI that InvoiceFoReal announces, which lets the test count
        // the announcements across attempts.
        InvoiceFoReal fiscal = new InvoiceFoReal(false, "12345678", "PP1", "B1", calculated::add);

        assertTrue(fursCallFailure(fiscal, context, order).contains("blagajne-test.fu.gov.si"));
        // 32 lowercase hex digits is the length of an MD5 digest written in hex.
        assertTrue(order.getZoi().matches("[0-9a-f]{32}"));
        assertEquals(Collections.singletonList(order.getZoi()), calculated);
        // The QR text has a fixed length of 60 and includes the seller's tax number.
        assertEquals(60, order.getQrCode().length());
        assertTrue(order.getQrCode().contains("12345678"));
        // No EOR is set because no FURS answer was ever received.
        assertTrue(order.getEor() == null || order.getEor().isEmpty());

        // The later retry sends the same ZOI as a subsequent submit and does not announce it again.
        String zoi = order.getZoi();
        // The retry still fails, but not with the message containing "Kritična", and it keeps the
        // first ZOI without a second announcement.
        assertFalse(fursCallFailure(fiscal, context, order).contains("Kritična"));
        assertEquals(zoi, order.getZoi());
        assertEquals(1, calculated.size());
    }

    @Test
    public void retryOfAnInvoiceWhoseLinesChangedIsRefused() throws Exception {
        OrderViewModel order = invoice("3830001");
        InvoiceFoReal fiscal = new InvoiceFoReal(false, "12345678", "PP1", "B1", zoi -> { });
        fursCallFailure(fiscal, context, order);

        // Sets the column whose name starts with "Koli" to 3 on the first original line after the
        // ZOI was computed, so the retry is refused with the "ZOI ni isti" message.
        si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.SetValue_ByColumnNamePrefix(
                order.getOriginalOrderList().get(0), order.getOriginalHeaderRow(), "Koli", "3");
        assertTrue(fursCallFailure(fiscal, context, order).contains("ZOI ni isti"));
    }

    @Test
    public void invoiceWithoutNumberOrAlreadyFiscalisedIsNotSent() throws Exception {
        OrderViewModel order = invoice("3830001");
        // Blank number: refused with the "nima številke" message.
        order.setInvoiceNumber("");
        assertTrue(fursCallFailure(new InvoiceFoReal(false, "12345678", "PP1", "B1", z -> { }), context, order).contains("nima številke"));
        order.setInvoiceNumber("7");
        // A non-empty EOR marks the order as already done, and the call is refused with the "že
        // fiskaliziran" message.
        order.setEor("abc");
        assertTrue(fursCallFailure(new InvoiceFoReal(false, "12345678", "PP1", "B1", z -> { }), context, order).contains("že fiskaliziran"));
        // Neither refusal leaves a ZOI behind, so both checks happen before the ZOI is computed.
        assertTrue(order.getZoi() == null || order.getZoi().isEmpty());
    }

    @Test
    public void zoiIsTheMd5OfTheRsaSha256SignatureOfTheInvoiceData() throws Exception {
        // Parsed in the default time zone; the expected string below formats the same instant as
        // dd.MM.yyyy HH:mm:ss.
        java.util.Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse("2026-03-01 10:05:09");
        CFurs_Invoice furs = new CFurs_Invoice(new CFurs(false, PersistedFiscallizationCertificate.getInstance()), context);

        // Tax number, date, invoice number 7, premise PP1, device B1 and amount 5.5, which becomes
        // "5.50" in the signed text.
        String zoi = furs.calculateZOI(new SFurs_ZOI("12345678", date, "7", "PP1", "B1", 5.5));

        // The ZOI is recomputed independently. RSA PKCS#1 v1.5 signatures are deterministic, so
        // signing the same text with the same key gives the same bytes, and the MD5 of those
        // bytes, two lowercase hex digits per byte, must equal the ZOI.
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(privateKey());
        rsa.update("1234567801.03.2026 10:05:097PP1B15.50".getBytes("UTF-8"));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(rsa.sign())) md5.append(String.format("%02x", b));
        assertEquals(md5.toString(), zoi);
    }

    @Test
    public void invoiceRequestIsEnvelopeSignedAndCarriesTheFursFields() throws Exception {
        CFurs_Invoice furs = new CFurs_Invoice(new CFurs(false, PersistedFiscallizationCertificate.getInstance()), context);
        // One VAT entry (rate 22, base 1.97, tax 0.43) plus an exempt amount of 1.5, which appear
        // below as TaxRate and ExemptVATTaxableAmount.
        List<SFurs_TaxesPerSeller> taxes = Collections.singletonList(new SFurs_TaxesPerSeller(
                Collections.singletonList(new SFurs_VAT(22, 1.97, 0.43)), 1.5));
        SFurs_InvoiceRequest request = new SFurs_InvoiceRequest(new SFurs_Header(), new SFurs_Invoice("12345678",
                new java.util.Date(), "B", new SFurs_InvoiceIdentifier("PP1", "B1", "7"), "", 3.9, 0d, 3.9, taxes,
                "87654321", false, "abc123", true, null, null, ""));

        Document doc = furs.signedRequest(request);

        Element signature = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        DOMValidateContext validate = new DOMValidateContext(certificate().getPublicKey(), signature);
        validate.setIdAttributeNS((Element) signature.getParentNode(), null, "Id");
        // Same verification as in PremiseTest: the Id attribute is registered first so that the
        // reference resolves.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validate).validate(validate));
        // The signature is enveloped directly inside the fu:InvoiceRequest element.
        assertEquals("fu:InvoiceRequest", ((Element) signature.getParentNode()).getTagName());
        // Amounts are written with two decimals: 22 becomes "22.00" and 1.5 becomes "1.50".
        assertEquals("22.00", text(doc, "TaxRate"));
        assertEquals("1.50", text(doc, "ExemptVATTaxableAmount"));
        assertEquals("abc123", text(doc, "ProtectedID"));
        assertEquals("true", text(doc, "SubsequentSubmit"));
        // No CustomerVATNumber element is written for this request.
        assertEquals(0, doc.getElementsByTagNameNS("http://www.fu.gov.si/", "CustomerVATNumber").getLength());
    }

    @Test
    public void taxBreakdownSplitsEachRateAndSkipsSeparations() throws Exception {
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate(2);
        cursor.clearOrderList();
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830001"));
        // The separation row adds nothing to any rate, as the name of the test states.
        cursor.addArticleOnOrderList(si.valrinia.POS_local.sifranti.sifrantArtiklov.Row.createSeparation());
        cursor.addArticleOnOrderList(GGlobals.barkodaToRow("3830201"));
        // According to the expected numbers, the 10 % discount applies to the 3.50 line, giving a
        // gross of 3.15.
        cursor.setDiscount(2, "10");

        SFurs_TaxesPerSeller taxes = new TotalPrice_ByTaxClass_OrderViewModel().Execute(cursor.getOrderList(), cursor.getHeaderRow());

        // 2 × 1.20 at 22 % and 3.50 − 10 % at 9.5 %, rates in ascending order.
        assertEquals(2, taxes.getVat_list().size());
        // Rates come out in ascending order, so 9.5 is first. Its figures: 3.15 / 1.095 = 2.8767,
        // rounded to a base of 2.88, with tax 3.15 − 2.88 = 0.27.
        assertEquals(9.5, taxes.getVat_list().get(0).getTaxRate(), 0);
        assertEquals(2.88, taxes.getVat_list().get(0).getTaxableAmount(), 1e-9);
        assertEquals(0.27, taxes.getVat_list().get(0).getTaxAmount(), 1e-9);
        // 22 % on 2 × 1.20 = 2.40 gives 2.40 / 1.22 = 1.967, rounded to a base of 1.97, with tax
        // 2.40 − 1.97 = 0.43.
        assertEquals(1.97, taxes.getVat_list().get(1).getTaxableAmount(), 1e-9);
        assertEquals(0.43, taxes.getVat_list().get(1).getTaxAmount(), 1e-9);
        // Tax plus base over both rates gives back the gross 2.40 + 3.15 = 5.55.
        assertEquals(5.55, TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxes)
                + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxes), 1e-9);
    }

    @Test
    public void zeroRateLinesAreExempt() throws Exception {
        ArrayList<Specifikacija> lines = new ArrayList<>();
        // The 10.00 line with a last argument of 0 goes to the exempt amount, and only the 1.22
        // line with 22 produces a VAT entry.
        lines.add(new Specifikacija(10.0, -1, 0));
        lines.add(new Specifikacija(1.22, -1, 22));
        SFurs_TaxesPerSeller taxes = new TotalPrice_ByTaxClass().Execute(lines);
        assertEquals(10.0, taxes.getExempt_vat_taxable_amount(), 0);
        assertEquals(1, taxes.getVat_list().size());
        // Exempt 10.00 plus the 22 % entry's 1.22 gives 11.22.
        assertEquals(11.22, TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxes)
                + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxes), 1e-9);
    }

    @Test
    public void aWrongPasswordKeepsTheStoredCertificate() throws Exception {
        try {
            // The wrong password must throw with a message containing "Geslo".
            PersistedFiscallizationCertificate.storeCertificate(context, Base64.encodeToString(p12, Base64.NO_WRAP), "napacno");
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("Geslo"));
        }
        // Reloading from storage still finds the certificate that registeredDevice stored before
        // the failed attempt.
        PersistedFiscallizationCertificate.initialize(context);
        assertTrue(PersistedFiscallizationCertificate.isInitialized());
    }

    private static String text(Document doc, String name) {
        return doc.getElementsByTagNameNS("http://www.fu.gov.si/", name).item(0).getTextContent();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Parses p12 again on every call, so each caller gets a fresh KeyStore.
        store.load(new java.io.ByteArrayInputStream(p12), PASSWORD.toCharArray());
        return store;
    }

    private static PrivateKey privateKey() throws Exception {
        return (PrivateKey) keyStore().getKey("furs", PASSWORD.toCharArray());
    }

    /**
     * Public so that PremiseTest can verify its signatures with the same public key.
     */
    public static X509Certificate certificate() throws Exception {
        return (X509Certificate) keyStore().getCertificate("furs");
    }
}
