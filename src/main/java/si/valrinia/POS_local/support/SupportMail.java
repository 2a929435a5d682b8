package si.valrinia.POS_local.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.mail.MailApps;

/**
 * Builds and sends the "contact support" e-mail. No account is involved: the
 * user's own mail app does the sending.
 */
public final class SupportMail {
    private static final String RECIPIENT = "support@helpdesk.example";

    private static final String MAILTO = "mailto:";
    private static final String ZIP = "application/zip";
    private static final String AUTHORITY_SUFFIX = ".backupprovider";

    private static final String CHOOSER = "Pošlji podpori";

    private static final String NO_MAIL_APP = "Na tej napravi ni nameščenega e-poštnega odjemalca, zato sporočila ni mogoče poslati. Prosimo, pokličite podporo.";

    private SupportMail() { }

    /**
     * @return whether there is any mail app to send the e-mail with.
     */
    public static boolean canSend(Context context) {
        return MailApps.any(context);
    }

    /** Subject with the device id and the app version. */
    public static String subject() {
        // The build's version, the same as in the details report.
        return "POS_local težava - naprava " + EventLog.deviceId() + " - verzija " + BuildConfig.VERSION_NAME;
    }

    /** The operator's description followed by the device/registration details. */
    public static String body(Context context, String description) {
        return description
                + "\n\n--- Podatki o blagajni ---\n"
                + SupportDetails.text(context);
    }

    /**
     * Opens a mail app pre-filled with the support subject and body. When
     * {@code backup} is provided it is attached; with one matching mail app it is
     * opened directly, with several a chooser is shown, and with none the intent
     * is started through the mail selector.
     */
    public static void send(Activity activity, String description, File backup) {
        if (backup == null) {
            start(activity, compose(activity, description));
            return;
        }

        Intent attachment = withAttachment(activity, description, backup);
        // The targets are resolved for the attachment intent, not the text-only one.
        List<Intent> targets = MailApps.targets(activity, attachment);
        if (!targets.isEmpty()) {
            Intent chosen = targets.size() == 1
                    ? targets.get(0)
                    : MailApps.chooser(targets, CHOOSER);
            start(activity, chosen);
            return;
        }

        // With no resolved target, the selector is the last try. If that fails too, start() shows
        // the warning.
        start(activity, MailApps.withSelector(attachment));
    }

    /** A text-only mail intent; the subject and body are in both the mailto URI and the extras. */
    private static Intent compose(Context context, String description) {
        // Uri.encode keeps spaces, newlines and '&' in the body from breaking the mailto query.
        // The same subject and body also go into extras for mail apps that read those instead of
        // the URI.
        String uri = MAILTO + Uri.encode(RECIPIENT)
                + "?subject=" + Uri.encode(subject())
                + "&body=" + Uri.encode(body(context, description));
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject());
        intent.putExtra(Intent.EXTRA_TEXT, body(context, description));
        return intent;
    }

    private static Intent withAttachment(Context context, String description, File backup) {
        // The authority must match the FileProvider declared as package name plus this suffix.
        // Otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + AUTHORITY_SUFFIX,
                backup);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{RECIPIENT});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject());
        intent.putExtra(Intent.EXTRA_TEXT, body(context, description));
        intent.setType(ZIP);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData carries the read grant from FLAG_GRANT_READ_URI_PERMISSION to the receiving
        // app. EXTRA_STREAM alone does not.
        intent.setClipData(ClipData.newRawUri(backup.getName(), uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Only ActivityNotFoundException is caught, and it is turned into the no-mail-app warning.
     */
    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Utility.showWarningDialog(activity, NO_MAIL_APP);
        }
    }
}
