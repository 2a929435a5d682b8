/*
 * Tests the licence decision in three layers. LicencePolicy.decide chooses between the server's
 * answer and the stored licence. LicenceFile parses and rewrites the licence text: its date, its
 * active flag and its module list. LicenseValidator compares the date with today and either
 * grants, warns first or refuses. The validator tests run inside a Robolectric activity because
 * warnings and cancellations appear as dialogs and toasts, and waitFor polls until they show.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static si.valrinia.POS_local.TestSupport.dialogMessage;
import static si.valrinia.POS_local.TestSupport.waitFor;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** The licence decision: which document counts, what it says, and whether its date lets the user in. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Shifts today's date by the given number of days and formats it as yyyy-MM-dd in the default
     * time zone, so inDays(0) is today and inDays(-1) is yesterday. Locale.ROOT keeps the digits
     * independent of the device locale.
     */
    private static String inDays(int days) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(when.getTime());
    }

    @Test
    public void serverLicenceWinsAndBlankAnswersFallBackToTheStoredOne() {
        // The server text has surrounding whitespace. The decision must trim it and keep the
        // server copy even though a stored licence exists.
        LicencePolicy.Decision fresh = LicencePolicy.decide(" 2030-01-01\nfunkcije=a ", "2029-01-01");
        assertEquals(LicencePolicy.Outcome.FROM_SERVER, fresh.outcome);
        assertEquals("2030-01-01\nfunkcije=a", fresh.licence);

        // A whitespace-only answer and a null answer both count as no answer, so the stored
        // licence is used instead.
        assertEquals(LicencePolicy.Outcome.FROM_CACHE, LicencePolicy.decide(" \n", "2029-01-01").outcome);
        assertEquals(LicencePolicy.Outcome.FROM_CACHE, LicencePolicy.decide(null, "2029-01-01").outcome);
    }

    @Test
    public void withoutAnyLicenceTheRefusalTellsWhy() {
        // An empty server answer with nothing stored means no licence was issued, and the result
        // is a refusal with an empty licence. A null answer with only a blank stored licence is
        // reported as UNREACHABLE instead.
        LicencePolicy.Decision notIssued = LicencePolicy.decide("", null);
        assertEquals(LicencePolicy.Outcome.NOT_ISSUED, notIssued.outcome);
        assertEquals("", notIssued.licence);
        assertTrue(notIssued.isRefusal());
        assertEquals(LicencePolicy.Outcome.UNREACHABLE, LicencePolicy.decide(null, "  ").outcome);
    }

    @Test
    public void licenceFileReadsDateStateAndModules() {
        // The input starts with a byte-order mark and a blank CRLF line, and it mixes the case of
        // keys and spacing around '='. Two funkcije lines add up to one module set, and the
        // unknown line neznano does not stop parsing. The active flag stays false even though a
        // later aktivna line says otherwise.
        LicenceFile file = LicenceFile.parse("\uFEFF\r\n 2030-05-01 \r\nAKTIVNA = Ne\r\naktivna=da\n"
                + "funkcije=Ceniki, upn_qr\nneznano\nfunkcije=ellypos");

        assertEquals("2030-05-01", file.date);
        assertFalse(file.active);
        // Module names match regardless of case: Ceniki in the file allows CENIKI.
        assertTrue(file.allows("CENIKI"));
        assertTrue(file.allows("ellypos"));
        assertFalse(file.allows("dobavnica"));
        assertFalse(file.allowsEverything());
    }

    @Test
    public void missingModulesLineAllowsEverythingAnEmptyOneNothing() {
        // With no aktivna and no funkcije line, the licence is active and every module is allowed.
        LicenceFile plain = LicenceFile.parse("2030-01-01");
        assertTrue(plain.active);
        assertTrue(plain.allows("dobavnica"));

        // A funkcije line holding only blanks and commas yields an empty set, which allows
        // nothing. This differs from a missing line, which allows everything.
        assertFalse(LicenceFile.parse("2030-01-01\nfunkcije= , ").allows("dobavnica"));

        LicenceFile none = LicenceFile.parse(null);
        assertEquals("", none.date);
        assertTrue(none.active);
    }

    @Test
    public void withDateReplacesOnlyTheDate() {
        // The leading blank line is dropped and the first real line is replaced by the new date. A
        // null licence becomes just the date.
        assertEquals("2031-02-03\nfunkcije=a", LicenceFile.withDate("\n2020-01-01\nfunkcije=a", "2031-02-03"));
        assertEquals("2031-02-03", LicenceFile.withDate(null, "2031-02-03"));
    }

    @Test
    public void expiredOrUnreadableDatesAreRefused() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The 10 is the warning window in days, as the warning text in the next test shows.
        LicenseValidator validator = new LicenseValidator(activity, 10);
        // Today counts as expired just like yesterday. Month 13 is rejected rather than rolled
        // over, and a blank date gets the generic refusal message.
        String[][] cases = {
                {inDays(-1), "Licenca vam je potekla!"},
                {inDays(0), "Licenca vam je potekla!"},
                {"2030-13-01", LicenseValidator.NO_VALID_LICENSE_MESSAGE},
                {" ", LicenseValidator.NO_VALID_LICENSE_MESSAGE}};
        for (String[] c : cases) {
            try {
                // fail() throws AssertionError, which is not an Exception, so a wrongful grant or
                // a missing refusal escapes the catch and fails the test.
                validator.validateLicense(c[0], () -> fail("granted " + c[0]));
                fail("no refusal for " + c[0]);
            } catch (Exception refused) {
                assertEquals(c[1], refused.getMessage());
            }
        }
    }

    @Test
    public void distantDateGrantsAtOnceNearOneAsksFirst() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LicenseValidator validator = new LicenseValidator(activity, 10);
        AtomicBoolean granted = new AtomicBoolean();

        // Eleven days is beyond the ten-day window, so access is granted before validateLicense
        // returns.
        validator.validateLicense(inDays(11), () -> granted.set(true));
        assertTrue(granted.get());

        granted.set(false);
        // Five days falls inside the window, so a warning dialog comes first. The negative button
        // cancels with a toast and never grants.
        validator.validateLicense(inDays(5), () -> granted.set(true));
        waitFor("the warning", () -> dialogMessage().startsWith("Opozorilo: Čez 10 dni"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the cancellation", () -> "Vstop v aplikacijo je bil preklican.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(granted.get());

        // The positive button on the same warning grants. waitFor is used because the grant
        // arrives after the click rather than within it.
        validator.validateLicense(inDays(5), () -> granted.set(true));
        waitFor("the warning", () -> dialogMessage().startsWith("Opozorilo"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the grant", granted::get);
    }
}
