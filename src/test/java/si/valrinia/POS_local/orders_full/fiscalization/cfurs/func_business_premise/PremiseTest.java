/*
 * Checks the business premise requests that CFurs_BusinessPremise signs: a real-estate
 * registration built by BusinessPremiseRequestAdapter, and a closing request built by
 * PremiseClosure. Every request passes through signed, which verifies the enveloped XML signature
 * with the test certificate's public key before any field is read by namespace. The certificate is
 * made once per class. Each test starts from a device registered by FiscalTest.registeredDevice,
 * whose stored FursFiscalData the closing test then changes.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Date;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosure;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.FiscalTest;

/** Registering and closing a business premise, up to the FURS call. */
@RunWith(RobolectricTestRunner.class)
public class PremiseTest {

    private Context context;

    @BeforeClass
    public static void certificate() throws Exception {
        // Has to run before registeredDevice in setUp, which stores the FiscalTest.p12 this call
        // produces.
        FiscalTest.makeCertificate();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FiscalTest.registeredDevice(context, true);
    }

    private Document signed(si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest request) throws Exception {
        // Signs with the certificate that registeredDevice persisted, so a verification failure
        // means the request was signed with some other key.
        Document doc = new CFurs_BusinessPremise(new CFurs(false, PersistedFiscallizationCertificate.getInstance()), context).signedRequest(request);
        Element signature = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        DOMValidateContext validate = new DOMValidateContext(FiscalTest.certificate().getPublicKey(), signature);
        // Marks the parent's Id attribute as an XML ID so the signature's same-document reference
        // can resolve to it; otherwise the referenced element cannot be found.
        validate.setIdAttributeNS((Element) signature.getParentNode(), null, "Id");
        // validate returns false instead of throwing on a mismatch, so assertTrue is what turns a
        // bad signature into a failure.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validate).validate(validate));
        return doc;
    }

    private static String text(Document doc, String name) {
        // item(0) is null when the element is absent, so a missing field fails here with a
        // NullPointerException.
        return doc.getElementsByTagNameNS("http://www.fu.gov.si/", name).item(0).getTextContent();
    }

    private static int count(Document doc, String name) {
        return doc.getElementsByTagNameNS("http://www.fu.gov.si/", name).getLength();
    }

    @Test
    public void realEstateRegistrationIsSignedWithTheAddress() throws Exception {
        // The house-number addition is given with spaces and read back trimmed. The timestamp
        // falls at noon UTC, so the ValidityDate asserted below stays the same in any time zone
        // within twelve hours of UTC.
        Document doc = signed(new BusinessPremiseRequestAdapter("").go("12345678", "PP1", "365", "12", "3",
                "Dunajska cesta", "5", " a ", "Ljubljana", "Ljubljana", "1000", 1767268800000L));

        assertEquals("365", text(doc, "CadastralNumber"));
        assertEquals("a", text(doc, "HouseNumberAdditional"));
        assertEquals("2026-01-01", text(doc, "ValidityDate"));
        assertEquals(BusinessPremiseRequestAdapter.SOFTWARE_SUPPLIER_TAX_NUMBER,
                ((Element) doc.getElementsByTagNameNS("http://www.fu.gov.si/", "SoftwareSupplier").item(0)).getTextContent());
        // A registration carries neither of the two elements that the closing request below does
        // carry.
        assertEquals(0, count(doc, "ClosingTag"));
        assertEquals(0, count(doc, "PremiseType"));
    }

    @Test
    public void closingAMovablePremiseStopsAtTheFursCallAndLeavesItOpen() throws Exception {
        FursFiscalData data = GPersistentFursData.GetOrNull();
        data.setPremiseType("A");
        // Saved back as JSON so that later reads of the stored data see premise type "A".
        GPersistentFursData.Set(GsonProvider.get().toJson(data));

        Document doc = signed(PremiseClosure.request(data, new Date()));
        assertEquals("Z", text(doc, "ClosingTag"));
        assertEquals("A", text(doc, "PremiseType"));
        assertEquals(0, count(doc, "RealEstateBP"));

        // close must throw with a message naming the FURS test host, which shows it got as far as
        // the network call.
        try {
            PremiseClosure.close(context, PersistedFiscallizationCertificate.getInstance(), false);
            fail("FURS cannot be reached from a test");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("blagajne-test.fu.gov.si"));
        }
        // The stored data is not marked closed when the call fails.
        assertFalse(GPersistentFursData.GetOrNull().isClosed());
    }
}
