/*
 * Opens the support request dialog on a bare activity and checks the mail intent it starts.
 * Without a backup, that intent is a SENDTO mailto with a subject and a body that opens with the
 * typed description. With the backup box ticked, the intent carries the backup zip through the
 * app's file provider. Process state is cleared before and after each test, so earlier state does
 * not reach the dialog.
 */
package si.valrinia.POS_local.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.TestSupport.dialogMessage;
import static si.valrinia.POS_local.TestSupport.find;
import static si.valrinia.POS_local.TestSupport.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import si.valrinia.POS_local.TestSupport;

/** "Kontaktiraj podporo": the description (and a backup) go to the user's own mail app. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private AppCompatActivity activity;
    private AlertDialog dialog;

    @Before
    public void setUp() {
        // Process state is cleared before the activity is built and the dialog is shown.
        TestSupport.forgetProcessState();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SupportRequestDialog.show(activity);
        // The latest dialog is the one SupportRequestDialog.show has just opened.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        TestSupport.forgetProcessState();
    }

    /**
     * Fills the first EditText and CheckBox found in the dialog's window, presses the positive
     * button, and drains the main looper so the started intent is recorded.
     */
    private void send(String description, boolean withBackup) {
        View content = dialog.getWindow().getDecorView();
        find(content, EditText.class).setText(description);
        find(content, CheckBox.class).setChecked(withBackup);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void descriptionGoesToSupportByMail() {
        send("Tiskalnik ne tiska", false);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address's @ is percent-encoded inside the mailto URI, and the subject follows it as
        // a query parameter.
        assertTrue(mail.getData().toString().startsWith("mailto:support%40helpdesk.example?subject="));
        assertEquals(SupportMail.subject(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(SupportMail.subject().startsWith("POS_local težava - naprava "));
        // The body is the description, a blank line, and then a section of till data.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tiskalnik ne tiska\n\n--- Podatki o blagajni ---\n"));
    }

    @Test
    public void backupIsAttachedThroughTheFileProvider() throws Exception {
        send("Baza", true);

        // Attaching the backup finishes later, so the test polls with peek, which does not consume
        // the intent, before taking it.
        waitFor("the mail", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".backupprovider", zip.getAuthority());
        // The intent carries a SENDTO selector, which limits resolution to apps that handle mail.
        // It also grants read permission on the zip URI, so the chosen app can open the
        // attachment.
        assertEquals(Intent.ACTION_SENDTO, mail.getSelector().getAction());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void emptyDescriptionSendsNothing() {
        // Whitespace alone counts as an empty description.
        send("   ", false);

        assertEquals("Najprej opišite težavo.", dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
