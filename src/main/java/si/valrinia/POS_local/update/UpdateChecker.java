/*
 * Fetches the release manifest from the build-configured address, parses it with Gson as a flat
 * string map and wraps it in UpdateManifest. fetch rejects a blank address, an empty body,
 * malformed JSON and a manifest that is not usable, each with an operator-facing message. isNewer
 * compares the manifest version against this build's version name.
 */
package si.valrinia.POS_local.update;

import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.common.GsonProvider;

/** Downloads the release manifest and decides whether it points at a newer APK. */
public class UpdateChecker {

  private static final int TIMEOUT_SECONDS = 20;
  /**
   * The manifest is parsed as a flat map of string keys to string values.
   */
  private static final Type MANIFEST_TYPE = new TypeToken<Map<String, String>>() {}.getType();
  private static final String VERSIONS_URL = BuildConfig.UPDATE_URL;

  public static UpdateManifest fetch() throws Exception {
    String url = VERSIONS_URL.trim();
    if (url.isEmpty()) throw new Exception("Naslov za preverjanje posodobitev ni nastavljen.");

    String body = get(url);
    if (body == null || body.trim().isEmpty()) {
      throw new Exception("Strežnik ni vrnil podatkov o različici.");
    }
    Map<String, String> raw;
    try {
      raw = GsonProvider.get().fromJson(body, MANIFEST_TYPE);
    } catch (Exception e) {
      // The Gson parse error is replaced with a readable message, and its original cause is not
      // kept.
      throw new Exception("Podatki o različici so v napačni obliki.");
    }
    UpdateManifest manifest = new UpdateManifest(raw);
    if (!manifest.isUsable()) {
      throw new Exception("Datoteka ne vsebuje različice za \"" + manifest.getKey() + "\".");
    }
    return manifest;
  }

  public static boolean isNewer(UpdateManifest manifest) {
    // A null manifest is never treated as newer.
    return manifest != null && VersionNumber.isNewer(manifest.getVersion(), currentVersionName());
  }

  public static String currentVersionName() {
    return BuildConfig.VERSION_NAME;
  }

  private static String get(String url) throws Exception {
    RequestConfig config = RequestConfig.custom()
        .setConnectTimeout(TIMEOUT_SECONDS * 1000)
        .setConnectionRequestTimeout(TIMEOUT_SECONDS * 1000)
        .setSocketTimeout(TIMEOUT_SECONDS * 1000)
        .build();
    // A new client is built for each request and closed in the finally block, whether the request
    // succeeds or fails.
    CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    try {
      HttpResponse resp = client.execute(new HttpGet(url));
      int code = resp.getStatusLine().getStatusCode();
      if (code < 200 || code >= 300) {
        throw new Exception("Strežnik je vrnil napako " + code + ".");
      }
      HttpEntity entity = resp.getEntity();
      // A missing entity returns null, and fetch reports it the same way as an empty body.
      if (entity == null) return null;
      InputStream in = entity.getContent();
      try {
        // The body is decoded as UTF-8 whatever charset the response declares.
        return IOUtils.toString(in, "UTF-8");
      } finally {
        IOUtils.closeQuietly(in);
      }
    } finally {
      IOUtils.closeQuietly(client);
    }
  }
}
