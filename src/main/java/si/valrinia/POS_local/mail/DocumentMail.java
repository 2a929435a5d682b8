/*
 * Delivers a rendered HTML document through a mail application. open and openQuietly first check
 * that some mailto handler exists. intent then writes the HTML to a file in the cache, exposes it
 * through FileProvider and builds an ACTION_SEND intent, and start picks the activity that
 * receives it. The two entry points differ in how failures are reported: open shows dialogs, while
 * openQuietly swallows them and also skips a finishing activity.
 */
package si.valrinia.POS_local.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import si.valrinia.POS_local.error_handling.Utility;

/**
 * Writes an HTML rendering of a POS document to the app cache and opens a mail application
 * with it attached through a {@link FileProvider} URI.
 */
public final class DocumentMail {
    public static final String NO_MAIL_APP = "Na tej napravi ni nameščenega e-poštnega odjemalca.";

    private static final String DIRECTORY = "document_mail";
    private static final String HTML = "text/html";
    private static final String GMAIL = "com.google.android.gm";
    private static final String CHOOSER = "Pošlji na email";
    /**
     * Added to the package name to form the FileProvider authority. It must match a provider
     * declared for the app that exposes the document_mail cache folder; otherwise getUriForFile
     * throws, and open shows the error dialog.
     */
    private static final String AUTHORITY_SUFFIX = ".backupprovider";

    private DocumentMail() {
    }

    /**
     * Writes {@code html} and opens a mail application; problems are shown to the operator in a dialog.
     */
    public static void open(
            Activity activity,
            String subject,
            String body,
            String html,
            String documentName,
            List<String> recipients) {
        // This check runs before anything is written, so no file is created when no mail app is
        // installed.
        if (!MailApps.any(activity)) {
            Utility.showWarningDialog(activity, NO_MAIL_APP);
            return;
        }
        try {
            start(activity, intent(activity, subject, body, html, documentName, recipients));
        } catch (ActivityNotFoundException noMailApp) {
            Utility.showWarningDialog(activity, NO_MAIL_APP);
        } catch (Exception defaultHandler) {
            Utility.showErrorDialog(activity, "E-pošte ni bilo mogoče pripraviti.", defaultHandler);
        }
    }

    /**
     * Like {@link #open}, but silently does nothing when the activity is finishing, no mail
     * application is installed or the mail cannot be prepared.
     */
    public static void openQuietly(
            Activity activity,
            String subject,
            String body,
            String html,
            String documentName,
            List<String> recipients) {
        if (activity.isFinishing() || !MailApps.any(activity)) {
            return;
        }
        try {
            start(activity, intent(activity, subject, body, html, documentName, recipients));
        } catch (Exception unavailable) {
            // Failures are deliberately ignored here.
        }
    }

    /**
     * Example: "Z obračun št. 5" becomes "Z obracun st. 5"; each run of other characters then
     * becomes one underscore, giving Z_obracun_st._5.html. Letters other than the six mapped ones
     * are replaced the same way, and a name with nothing left becomes dokument.html.
     */
    public static String fileName(String documentName) {
        final String ascii = documentName
                .replace('č', 'c').replace('Č', 'C')
                .replace('š', 's').replace('Š', 'S')
                .replace('ž', 'z').replace('Ž', 'Z')
                .trim().replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^_+|_+$", "");
        return (ascii.isEmpty() ? "dokument" : ascii) + ".html";
    }

    private static Intent intent(
            Activity activity,
            String subject,
            String body,
            String html,
            String documentName,
            List<String> recipients) throws IOException {
        final File file = write(activity, documentName, html);
        final Uri uri = FileProvider.getUriForFile(
                activity, activity.getPackageName() + AUTHORITY_SUFFIX, file);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(HTML);
        // With no recipients, the To field is left for the user to fill; recipients itself must be
        // non-null.
        if (!recipients.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant from FLAG_GRANT_READ_URI_PERMISSION covers URIs in the data and the
        // ClipData, so the attachment URI is also placed in ClipData for the receiving app to
        // open.
        intent.setClipData(ClipData.newRawUri(file.getName(), uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static File write(Activity activity, String documentName, String html) throws IOException {
        final File directory = new File(activity.getCacheDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Mape za priponko ni bilo mogoče ustvariti.");
        // documentName is used as the file name as given, and FileOutputStream truncates any
        // existing file of that name.
        final File file = new File(directory, documentName);
        final OutputStream out = new FileOutputStream(file);
        try {
            // UTF-8 matches the charset declared in the page markup.
            out.write(html.getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
        return file;
    }

    private static void start(Activity activity, Intent intent) {
        // Prefer Gmail; otherwise the single mail app, a chooser of mail apps, or a mailto selector.
        final Intent grantedRequest = new Intent(intent).setPackage(GMAIL);
        // A null resolution means the GMAIL package is not installed or cannot take this send
        // intent.
        if (activity.getPackageManager().resolveActivity(grantedRequest, 0) != null) {
            activity.startActivity(grantedRequest);
            return;
        }
        final List<Intent> mailApps = MailApps.targets(activity, intent);
        // With no reachable targets, the mailto selector is used; one target is launched directly,
        // and several are offered in a chooser titled CHOOSER.
        final Intent launch = mailApps.isEmpty() ? MailApps.withSelector(intent)
                : mailApps.size() == 1 ? mailApps.get(0) : MailApps.chooser(mailApps, CHOOSER);
        activity.startActivity(launch);
    }
}
