/*
 * Exercises the X report, the Z report and the period report over documents saved through Orders
 * on table 1, issued by the operator TillFixture logs in. An X report sums the documents not yet
 * closed by a Z report without closing them, while createNextZObracun closes them under the next Z
 * number. Report screens do their work through the main looper, so tests idle it before reading
 * views. Amounts are matched by a regex that accepts a dot or a comma as the decimal separator;
 * the articles used cost 1.20 (3830001) and 3.50 (3830201).
 */
package si.valrinia.POS_local.obracun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.FileStoreServer;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.order_finishing.Orders;
import si.valrinia.POS_local.till.TillFixture;

/** The X and Z reports (obračun) and the period report. */
@RunWith(RobolectricTestRunner.class)
public class ObracunTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Documents saved later are issued by this operator, whose name shows as ana in the Z
        // report.
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Runs the posted main-thread work, such as dialogs and the screens' loading, so views and
     * dialogs hold their final state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the title and the body with a newline, so startsWith checks the title.
     */
    private String preview(Intent intent) {
        ZObracunPreviewActivity preview = Robolectric.buildActivity(ZObracunPreviewActivity.class, intent).setup().get();
        idle();
        return ((TextView) preview.findViewById(R.id.tvDocumentTitle)).getText() + "\n"
                + ((TextView) preview.findViewById(R.id.tvDocument)).getText();
    }

    @Test
    public void theXReportSumsThePendingDocumentsByPaymentMethod() throws Exception {
        // Two coffees at 1.20 make 2.40 for Gotovina, and one 3.50 article is paid by Kartica, for
        // a total of 5.90.
        Orders.save(activity, "Gotovina", "3830001", "3830001");
        Orders.save(activity, "Kartica", "3830201");

        ObracunActions.xObracun(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Id 0 tells the preview to show the pending X report rather than a stored Z report.
        assertEquals(0L, started.getLongExtra(ZObracunPreviewActivity.EXTRA_ZOBRACUN_ID, -1));
        String text = preview(started);

        assertTrue(text, text.startsWith("X Obračun"));
        assertTrue(text, text.contains("NAČINI PLAČILA"));
        assertTrue(text, text.matches("(?s).*Gotovina\\s+2[.,]40.*"));
        assertTrue(text, text.matches("(?s).*Kartica\\s+3[.,]50.*"));
        assertTrue(text, text.matches("(?s).*SKUPAJ\\s+5[.,]90.*"));
        assertFalse("an X report closes nothing", text.contains("Blagajno zaključil"));
    }

    @Test
    public void withNothingPendingThereIsNoXReport() {
        // No document has been saved, so the action shows a dialog instead of starting the
        // preview.
        ObracunActions.xObracun(activity);
        idle();

        assertEquals("Nimamo še nobenih dokumentov. Obračun ni potreben!", TestSupport.dialogMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aZReportClosesThePendingDocumentsAndNamesWhoClosed() throws Exception {
        Orders.save(activity, "Gotovina", "3830001");
        ObracunRepository repository = new ObracunRepository(activity);

        // Closes the single pending document; as the first Z report it gets number 1.
        repository.createNextZObracun();
        Obracun z = repository.getAllZObracun().get(0);
        Intent intent = new Intent(activity, ZObracunPreviewActivity.class)
                .putExtra(ZObracunPreviewActivity.EXTRA_ZOBRACUN_ID, z.getId());
        String text = preview(intent);

        assertTrue(text, text.startsWith("Z Obračun št.: 1"));
        // The closing operator's name follows the label on its own line.
        assertTrue(text, text.contains("Blagajno zaključil:\nana"));
        // After the Z report nothing is pending, so the repository throws instead of building an X
        // report; its message differs from the dialog shown when no document exists at all.
        try {
            repository.getXObracun();
            throw new AssertionError("the closed documents are still pending");
        } catch (RuntimeException expected) {
            assertEquals("Nimamo nobenih novih dokumentov. Obračun ni potreben!", expected.getMessage());
        }
    }

    @Test
    public void aSeparationLineDoesNotBreakTheReport() throws Exception {
        // A separation line in the middle adds no amount: 1.20 + 3.50 still gives 4.70.
        Orders.save(activity, "Gotovina", "3830001", "|", "3830201");

        // Formats the repository's X report directly, without the preview screen.
        String text = new ZObracunFormatter(32, false).Format(activity, new ObracunRepository(activity).getXObracun(), "X Obračun").toString();

        assertTrue(text, text.matches("(?s).*SKUPAJ\\s+4[.,]70.*"));
    }

    @Test
    public void thePeriodReportListsTheDocumentsOfThePeriod() throws Exception {
        Orders.save(activity, "Gotovina", "3830001");
        Orders.save(activity, "Kartica", "3830201");
        PeriodReportActivity report = Robolectric.buildActivity(PeriodReportActivity.class).setup().get();

        // After the looper runs, generating has filled the list and shown the print dock.
        report.findViewById(R.id.btnGenerate).performClick();
        idle();

        ListView list = report.findViewById(R.id.listViewReport);
        List<String> lines = new ArrayList<>();
        // Each adapter item is one text line of the report.
        for (int i = 0; i < list.getAdapter().getCount(); i++) lines.add((String) list.getAdapter().getItem(i));
        String text = String.join("\n", lines);
        assertEquals("PERIODIČNO POROČILO", lines.get(0));
        assertTrue(text, text.matches("(?s).*Kartica\\s+3[.,]50.*"));
        assertTrue(text, text.matches("(?s).*SKUPAJ\\s+4[.,]70.*"));
        assertEquals(View.VISIBLE, report.findViewById(R.id.printDock).getVisibility());
    }

    @Test
    public void aClosedZReportIsExportedFromTheList() throws Exception {
        FileStoreServer server = FileStoreServer.start();
        try {
            server.createAccount("12345678_geslo");
            IDataAccessor[] built = new IDataAccessor[1];
            // The accessor comes back through the callback and is read right after the
            // constructor, so the test relies on the callback having run by then.
            new BiroboxDataAccessor("12345678_geslo", accessor -> built[0] = accessor);
            DataAccessorSingleton.setInstance(built[0]);
            Orders.save(activity, "Gotovina", "3830001");
            ObracunRepository repository = new ObracunRepository(activity);
            repository.createNextZObracun();
            ZObracunActivity list = Robolectric.buildActivity(ZObracunActivity.class).setup().get();
            idle();
            ListView rows = list.findViewById(R.id.listViewOrders);
            // One Z report exists, so the counter shows 1.
            assertEquals("1", ((TextView) list.findViewById(R.id.orderCounter)).getText().toString());

            // Selects the report row, then exports; the upload finishes in the background, so the
            // test waits on the exported flag.
            rows.getChildAt(0).performClick();
            list.findViewById(R.id.btnExport).performClick();
            TestSupport.waitFor("the export", () -> repository.getAllZObracun().get(0).isExported());

            // Uploaded under its Z number and encoded as Cp1250.
            String text = new String(server.get("12345678_geslo", "Z_obracun_1.txt"), "Cp1250");
            assertTrue(text, text.contains("Z Obračun št.: 1"));
        } finally {
            server.stop();
        }
    }
}
