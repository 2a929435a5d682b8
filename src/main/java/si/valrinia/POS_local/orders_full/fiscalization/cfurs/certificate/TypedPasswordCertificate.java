/*
 * Loads a password-protected certificate file through AndroidStoragePCKS12Certificate and exposes
 * it through IFiscallizationCertificate. XML and raw-data signing build a fresh XmlSigner on each
 * call, while the TLS factory comes straight from the loaded certificate.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import android.content.Context;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;

import si.valrinia.POS_local.GGlobals;

public final class TypedPasswordCertificate implements IFiscallizationCertificate {

	private final Context context;
	private final AndroidStoragePCKS12Certificate certificate;
	
	public TypedPasswordCertificate(Context context, String password) throws Exception {

		this.context = context;
		
		try {
			// A null password becomes an empty string, so the loader always gets one; the file
			// name and production flag are fixed.
			this.certificate = new AndroidStoragePCKS12Certificate(GGlobals.IS_PRODUCTION, context, "fiscallization_certificate.crt", password == null ? "" : password);
		} catch (Exception exception) {
			// Covers both a wrong password and a missing file; the cause is kept.
			throw new Exception("Geslo digitalnega potrdila ni pravilno ali potrdila ni na napravi.", exception);
		}
		
	}

	@Override
	public void signXml(Document document, String elementId, String signatureId) throws Exception {
		// A new signer per call carries no state between calls.
		new XmlSigner(this.certificate, this.context).signXml(document, elementId, signatureId);
	}

	@Override
	public String sign(byte[] data) throws Exception {
		return new XmlSigner(this.certificate, this.context).sign(data);
	}

	@Override
	public SSLSocketFactory getSSLFactoryWithClientCertificate() throws Exception {
		return this.certificate.getSSLFactoryWithClientCertificate();
	}

}
