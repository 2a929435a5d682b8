/*
 * Downloads the APK from the build-configured address into an "update" folder under the app's
 * external files directory. The file is named after the manifest version. The response is streamed
 * to disk with percentage progress callbacks. On any failure the partial file is deleted and the
 * exception is rethrown.
 */
package si.valrinia.POS_local.update;

import android.content.Context;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import si.valrinia.POS_local.BuildConfig;

/** Downloads the latest APK into the app's update folder. */
public class ApkDownloader {

  private static final int TIMEOUT_SECONDS = 120;
  private static final String DIR = "update";
  private static final String APK_URL = BuildConfig.UPDATE_APK_URL;

  public interface ProgressListener {
    void onProgress(int percent);
  }

  public static File download(Context ctx, UpdateManifest m, ProgressListener listener) throws Exception {
    String url = APK_URL.trim();
    // A blank configured address fails before any folder or network work is done.
    if (url.isEmpty()) throw new Exception("Naslov za prenos aplikacije ni nastavljen.");

    File dir = new File(ctx.getExternalFilesDir(null), DIR);
    if (!dir.exists() && !dir.mkdirs()) throw new Exception("Ni bilo mogoče ustvariti mape za prenos.");
    File out = new File(dir, "update-" + safeName(m.getVersion()) + ".apk");
    // A leftover file for the same version is removed so the download starts from an empty file.
    if (out.exists() && !out.delete()) throw new Exception("Ni bilo mogoče izbrisati starega prenosa.");

    // The same 120-second limit applies to connecting, leasing a connection and each socket read.
    // It does not cap the total download time.
    RequestConfig cfg = RequestConfig.custom()
        .setConnectTimeout(TIMEOUT_SECONDS * 1000)
        .setConnectionRequestTimeout(TIMEOUT_SECONDS * 1000)
        .setSocketTimeout(TIMEOUT_SECONDS * 1000)
        .build();
    CloseableHttpClient http = HttpClientBuilder.create().setDefaultRequestConfig(cfg).build();
    InputStream in = null;
    FileOutputStream fos = null;
    try {
      HttpResponse resp = http.execute(new HttpGet(url));
      int code = resp.getStatusLine().getStatusCode();
      if (code < 200 || code >= 300) {
        throw new Exception("Prenos ni uspel, strežnik je vrnil " + code + ".");
      }
      HttpEntity entity = resp.getEntity();
      if (entity == null) throw new Exception("Strežnik ni vrnil datoteke.");
      // The length is negative when the server does not send one. In that case progress is never
      // reported and the length check below is skipped.
      long total = entity.getContentLength();
      in = entity.getContent();
      fos = new FileOutputStream(out);
      byte[] buffer = new byte[8192];
      long done = 0;
      int read;
      int lastPct = -1;
      while ((read = in.read(buffer)) != -1) {
        fos.write(buffer, 0, read);
        done += read;
        if (listener != null && total > 0) {
          // For example, 4096 of 8192 bytes gives 50. The listener is called only when the whole
          // percentage changes.
          int pct = (int) (done * 100 / total);
          if (pct != lastPct) {
            lastPct = pct;
            listener.onProgress(pct);
          }
        }
      }
      fos.flush();
      if (done == 0) throw new Exception("Prenesena datoteka je prazna.");
      // With a known length, a shorter body means the stream ended early.
      if (total > 0 && done != total) throw new Exception("Prenos je bil prekinjen.");
      return out;
    } catch (Exception e) {
      // The partial file is removed on every failure, including the checks above, before the
      // exception propagates. The finally block then closes both streams and the client.
      if (out.exists()) out.delete();
      throw e;
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(fos);
      IOUtils.closeQuietly(http);
    }
  }

  private static String safeName(String version) {
    // Every character other than letters, digits, dot, underscore and hyphen is dropped. For
    // example, "2.1 beta" becomes "2.1beta", and a version with no allowed characters yields
    // "latest".
    String s = version.replaceAll("[^A-Za-z0-9._-]", "");
    return s.isEmpty() ? "latest" : s;
  }
}
