/*
 * Hands a downloaded APK to the system installer through a FileProvider content URI. It also
 * checks, and opens the settings for, this app's permission to request package installs on Android
 * O and later.
 */
package si.valrinia.POS_local.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/** Opens the downloaded APK in the system installer flow. */
public class ApkInstaller {

  private static final String AUTHORITY_SUFFIX = ".updateprovider";
  private static final String APK_MIME = "application/vnd.android.package-archive";

  /** Reports whether this app may launch package installers (always true below O). */
  public static boolean canInstall(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    return activity.getPackageManager().canRequestPackageInstalls();
  }

  /** Sends the operator to the unknown-sources toggle for this package. */
  public static void openUnknownSourcesSettings(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + activity.getPackageName()));
    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(settings);
  }

  public static void install(Activity activity, File apkFile) throws Exception {
    if (apkFile == null || !apkFile.exists()) throw new Exception("Prenesene datoteke ni mogoče najti.");
    // The authority is the package name plus ".updateprovider". It has to match a FileProvider
    // registered for the update folder, or getUriForFile throws.
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + AUTHORITY_SUFFIX, apkFile);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, APK_MIME);
    // Without the read grant, the installer activity could not open the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
  }
}
