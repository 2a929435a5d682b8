/*
 * Checks how a document goes to a mail app: the HTML is written to a cache file and sent in an
 * ACTION_SEND intent, together with the recipients, the subject and the file as a stream. A mail
 * app is found by resolving an ACTION_SENDTO mailto: intent. A test that registers no such app
 * gets the NO_MAIL_APP dialog instead of a started activity. MailRecipients splits and validates
 * the typed recipient list.
 */
package si.valrinia.POS_local.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.TestSupport.dialogMessage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A document (invoice, Z sheet) is written as HTML and handed to a mail app as an attachment. */
@RunWith(RobolectricTestRunner.class)
public class DocumentMailTest {

    @Test
    public void documentIsAttachedForTheRecipients() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers the app for the mailto: query only; the intent actually started is
        // ACTION_SEND.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        String html = DocumentHtml.of("Z obračun 3", "Skupaj 10,00");

        // Semicolons and commas both separate recipients, and the repeated address is dropped,
        // leaving two in typed order; the file name turns spaces into underscores and č into c,
        // and adds .html.
        DocumentMail.open(activity, "Z obračun št. 3", "Skupaj 10,00", html, DocumentMail.fileName("Z obračun 3"),
                MailRecipients.split("ana@firma.si; ana@firma.si, bor@firma.si"));

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"ana@firma.si", "bor@firma.si"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Z obračun št. 3", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attachment.toString().endsWith("/Z_obracun_3.html"));
        // The attachment is the exact HTML, written as UTF-8 into the cache's document_mail
        // folder.
        File written = new File(activity.getCacheDir(), "document_mail/Z_obracun_3.html");
        assertEquals(html, new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutMailAppTheUserIsWarned() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // No resolve info is registered, so no mail app is found.
        DocumentMail.open(activity, "Račun", "", "<html/>", "racun.html", Arrays.asList("ana@firma.si"));

        assertEquals(DocumentMail.NO_MAIL_APP, dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recipientListsAreCheckedEntryByEntry() {
        // Surrounding spaces, commas and newlines act as separators; null means every entry is
        // valid.
        assertNull(MailRecipients.firstInvalid(" ana@firma.si,\nbor@firma.si "));
        // Spaces also separate entries, and the bad entry itself is returned, not its position.
        assertEquals("ana@firma", MailRecipients.firstInvalid("bor@firma.si ana@firma"));
        assertEquals("a@b@c.si", MailRecipients.firstInvalid("a@b@c.si"));
    }
}
