package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;

/**
 * The device's FURS certificate: it signs requests and data, and opens the TLS connection to FURS.
 */
public interface IFiscallizationCertificate {

    /** Adds an enveloped XML signature to the element with this tag name, referring to its Id. */
    void signXml(Document document, String elementId, String signatureId) throws Exception;

    /** RSA-SHA256 signature of the data, Base64 encoded. */
    String sign(byte[] data) throws Exception;

    SSLSocketFactory getSSLFactoryWithClientCertificate() throws Exception;
}
