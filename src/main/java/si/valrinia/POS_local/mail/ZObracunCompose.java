package si.valrinia.POS_local.mail;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.obracun.Obracun;
import si.valrinia.POS_local.obracun.ZObracunText;

/**
 * Builds the X/Z sheet after a closing and opens the operator's mail application with it when
 * recipients are configured.
 */
public final class ZObracunCompose {
    private ZObracunCompose() {
    }

    public static void afterClosing(Activity activity, Obracun z) {
        final List<String> recipients = MailRecipients.split(ZObracunMailSettings.recipients());
        // With no recipients configured, nothing is prepared at all.
        if (recipients.isEmpty()) return;
        try {
            final String documentText = ZObracunText.of(activity.getApplicationContext(), z,
                    GPersistentFursData.Get("printing"));
            final String subject = subject(z);
            // The same sheet text is the mail body and, escaped, the HTML attachment.
            DocumentMail.openQuietly(activity, subject, documentText, DocumentHtml.of(subject, documentText),
                    fileName(z), recipients);
        } catch (Exception unableToPrepareDocument) {
            // Mailing is optional; a failure must not disturb the closing.
        }
    }

    public static String subject(Obracun z) {
        // An id of 0 gives an X sheet subject without a number; any other id gives a Z sheet with
        // its number.
        final StringBuilder subject = new StringBuilder(z.getId() == 0L ? "X obračun" : "Z obračun št. " + z.getNumber());
        final Date date = z.getDate();
        // The date pattern is fixed; only the formatting locale comes from the device.
        if (date != null) subject.append(" - ").append(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date));
        final String device = EventLog.deviceId();
        // The device part is left out when the id is empty.
        if (!device.isEmpty()) subject.append(" - naprava ").append(device);
        return subject.toString();
    }

    /** Attachment name from the sheet kind and number. */
    public static String fileName(Obracun z) {
        // For example, number 12 gives "Z_obracun_12.html", and id 0 gives "X_obracun.html".
        return DocumentMail.fileName(z.getId() == 0L ? "X_obracun" : "Z_obracun_" + z.getNumber());
    }
}
