/*
 * Loads a PKCS#12 client key store, either through a content Uri or from an app-private file. It
 * builds a TLS socket factory that presents that client key and trusts only the FURS CA
 * certificates, chosen by the production flag. All loading happens in the constructor: load builds
 * the socket factory first, which fills clientKeystore, and only then reads the X.509 certificate
 * from that keystore, so the two steps must run in that order. The getters return the cached
 * results.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AndroidStoragePCKS12Certificate
{
	/**
	 * Used both to open the PKCS#12 store and to unlock its private key.
	 */
	public String password;

	SSLSocketFactory socketFactory = null;
	KeyStore clientKeystore = null;
	X509Certificate certificate = null;
	String alias = null;
	boolean isProduction;
	Context context;
	/**
	 * When null, the key store is read through clientCertificateUri.
	 */
	private String clientCertificateFilepath = null;
	private Uri clientCertificateUri;

	/**
	 * Any failure while loading propagates out of the constructor, so an instance is never left
	 * half-initialized.
	 */
	public AndroidStoragePCKS12Certificate(boolean isProduction, Context context, Uri clientCertificateUri, String password) throws Exception
	{
		this.isProduction = isProduction;
		this.context = context;
		this.clientCertificateUri = clientCertificateUri;
		this.password = password;
		this.load();
	}

	public AndroidStoragePCKS12Certificate(boolean isProduction, Context context, String clientCertificateFilepath, String password) throws Exception
	{
		this.isProduction = isProduction;
		this.context = context;
		this.clientCertificateFilepath = clientCertificateFilepath;
		this.password = password;
		this.load();
	}

	public SSLSocketFactory getSSLFactoryWithClientCertificate() throws Exception
	{
		return socketFactory;
	}

	public X509Certificate getCertificate() throws Exception
	{
		return certificate;
	}

	private void load() throws Exception
	{
		loadSocketFactory();
		loadX509Certificate();
	}

	private void loadSocketFactory() throws Exception
	{
		KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
		// Test trust holds the intermediate and root certificates; production also adds the site
		// certificate.
		TrustManagerFactory trustManagerFactory = isProduction ? getFursProductionTrustManagerFactory() : getFursTestTrustManagerFactory();
		SSLContext sc = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use the default source of randomness.
		sc.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		socketFactory = sc.getSocketFactory();
	}

	private TrustManagerFactory getFursTestTrustManagerFactory() throws Exception
	{
		FursCACertificateProvider furs = new FursCACertificateProvider();
		return trustManagerFactoryFor(furs.getIntermediateCertificate(), furs.getRootCertificate());
	}

	private TrustManagerFactory getFursProductionTrustManagerFactory() throws Exception
	{
		FursCACertificateProvider furs = new FursCACertificateProvider();
		return trustManagerFactoryFor(furs.getSiteCertificate(), furs.getIntermediateCertificate(), furs.getRootCertificate());
	}

	/**
	 * Loading with null creates an empty key store. Each PEM string is parsed and stored under
	 * "ca" plus its index, so the production call fills ca0 to ca2.
	 */
	private TrustManagerFactory trustManagerFactoryFor(String... pemCertificates) throws Exception
	{
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < pemCertificates.length; i++) {
			InputStream in = new ByteArrayInputStream(pemCertificates[i].getBytes(StandardCharsets.UTF_8));
			X509Certificate cert = (X509Certificate) factory.generateCertificate(in);
			in.close();
			trustStore.setCertificateEntry("ca" + i, cert);
		}
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);
		return trustManagerFactory;
	}

	private KeyManagerFactory getKeyManagerFactory() throws Exception
	{
		InputStream key = null;
		if (clientCertificateFilepath == null) {
			key = context.getContentResolver().openInputStream(clientCertificateUri);
		} else {
			// openFileInput reads from the app's private files directory and rejects names that
			// contain a path separator.
			key = context.openFileInput(clientCertificateFilepath);
		}
		char[] pwdArray = password.toCharArray();

		try {
			clientKeystore = KeyStore.getInstance("PKCS12");
			clientKeystore.load(key, pwdArray);
		} finally {
			if (key != null) key.close();
		}

		// initialize key manager factory with the client certificate
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The private key must be protected by the same password as the store itself.
		keyManagerFactory.init(clientKeystore, password.toCharArray());
		return keyManagerFactory;

	}

	/**
	 * Picks the first alias, in the key store's enumeration order, that holds an X509Certificate;
	 * throws when there is none.
	 */
	private void loadX509Certificate() throws Exception
	{
		Certificate foundCert = null;
		for (String alias : Collections.list(clientKeystore.aliases())) {
			foundCert = clientKeystore.getCertificate(alias);
			if (foundCert instanceof X509Certificate) {
				certificate = (X509Certificate) foundCert;
				this.alias = alias;
				return;
			}
		}
		throw new Exception("Certificate not found!");
	}

	public Date getCertificateExpirationDate()
	{

		// Returns null only when no certificate is set; after a successful construction one always
		// is.
		if (certificate == null) return null;

		return certificate.getNotAfter();

	}
}
