/*
 * Signs with the private key held in an AndroidStoragePCKS12Certificate's keystore. signXml finds
 * the element, marks its Id as a DOM ID, builds a SignedInfo with one reference to it and a
 * KeyInfo from the certificate, and then appends the signature inside that element. sign returns a
 * Base64 RSA-SHA256 signature over raw bytes. The key is read from the keystore again on each
 * call.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import android.content.Context;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs with the private key of a loaded PKCS#12 certificate: enveloped XML signatures
 * (RSA-SHA256, SHA-256 digest, exclusive canonicalisation, the certificate's subject and issuer
 * serial in KeyInfo) as FURS requires, and plain RSA-SHA256 signatures for the ZOI.
 */
public class XmlSigner {

    private final AndroidStoragePCKS12Certificate certificate;
    private final Context context;

    public XmlSigner(AndroidStoragePCKS12Certificate certificate, Context context) {
        this.certificate = certificate;
        this.context = context;
    }

    private PrivateKey privateKey() throws Exception {
        // Reads the key stored under the certificate's alias, using its stored password; the cast
        // expects that entry to be a private key.
        return (PrivateKey) certificate.clientKeystore.getKey(certificate.alias, certificate.password.toCharArray());
    }

    /**
     * @param tagName tag name of the element to sign, e.g. "fu:InvoiceRequest"
     * @param tagId   the value of that element's Id attribute, which the signature refers to
     */
    public void signXml(Document doc, String tagName, String tagId) throws Exception {
        // getElementsByTagName matches the qualified name, so the prefix must match too, and only
        // the first such element is signed.
        Element element = (Element) doc.getElementsByTagName(tagName).item(0);
        if (element == null) throw new Exception("Element " + tagName + " ni v zahtevku.");
        element.setAttribute("Id", tagId);
        // Unless Id is marked as an ID attribute, the "#" reference below cannot be resolved when
        // signing.
        element.setIdAttribute("Id", true);

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        List<Transform> transforms = new ArrayList<>();
        // The enveloped transform leaves the signature out of its own digest, because the
        // signature ends up inside the signed element.
        transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transforms.add(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
        Reference reference = factory.newReference("#" + tagId,
                factory.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(reference));

        X509Certificate cert = certificate.getCertificate();
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        List<Object> x509 = new ArrayList<>();
        // X509Data carries three items: the subject name as text, the issuer name with the serial
        // number, and the certificate itself.
        x509.add(cert.getSubjectX500Principal().getName());
        x509.add(keyInfoFactory.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
        x509.add(cert);
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(x509)));

        // With the element as parent, DOMSignContext appends the Signature as that element's last
        // child, so the element must be complete before this call.
        factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(privateKey(), element));
    }

    public String sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey());
        signature.update(data);
        // NO_WRAP gives a single Base64 line with no line breaks.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
