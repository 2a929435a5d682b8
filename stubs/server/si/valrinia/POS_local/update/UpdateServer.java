// Stand-in for the update server (https://updates.example/media/next/latest/v2/TaxphoneBiroboxVersion/...)
// that UpdateChecker and ApkDownloader fetch from, at the UPDATE_URL and UPDATE_APK_URL each build's
// BuildConfig names (Versions.json, and Birobox.apk, Taxphone.apk or Kiosk.apk). Test code only.
//
// It serves over TLS on 127.0.0.1:443 whatever files the test put under their paths, and 404 for
// any other path. Its certificate (stubs/server/tls/stand-in.p12, names updates.example,
// ec.europa.eu, www.vendor.example, host.example) is made the test JVM's trust store on start,
// so the app's plain HttpClient accepts it. The test JVM resolves updates.example to 127.0.0.1
// (tools/hosts).
package si.valrinia.POS_local.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer
{
	public static final String KEYSTORE = "stubs/server/tls/stand-in.p12";
	public static final String PASSWORD = "standin";

	private final Map<String, byte[]> files = new HashMap<>();
	private final HttpsServer https;

	private UpdateServer() throws Exception
	{
		https = serveTls(this::handle);
	}

	/** Serves HTTPS on 127.0.0.1:443 with the stand-in certificate, which the test JVM is made to trust. */
	public static HttpsServer serveTls(HttpHandler handler) throws Exception
	{
		char[] password = PASSWORD.toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE))
		{
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", handler);
		https.start();
		return https;
	}

	public static UpdateServer start() throws Exception
	{
		return new UpdateServer();
	}

	public void stop()
	{
		https.stop(0);
	}

	/** Serves content at the path, e.g. "/media/next/latest/v2/TaxphoneBiroboxVersion/Versions.json". */
	public synchronized void put(String path, byte[] content)
	{
		files.put(path, content);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		byte[] content;
		synchronized (this)
		{
			content = files.get(exchange.getRequestURI().getPath());
		}
		if (content == null)
		{
			content = "Not found".getBytes("UTF-8");
			exchange.sendResponseHeaders(404, content.length);
		}
		else
		{
			exchange.sendResponseHeaders(200, content.length);
		}
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(content);
		}
	}
}
