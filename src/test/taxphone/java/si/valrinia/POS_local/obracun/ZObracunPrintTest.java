/*
 * Covers reprinting a closed Z report. One cash order is saved and ObracunRepository closes the
 * next Z report. The till overflow entry "Z obračuni" then starts the list screen, which is built
 * from the intent it started. Selecting the first row shows the print button. Pressing it starts
 * ADocumentRenderer, whose contentToPrint extra must carry report number 1.
 */
package si.valrinia.POS_local.obracun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.order_finishing.Orders;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.till.TillFixture;
import si.valrinia.POS_local.till.overflow.TillOverflow;

/** The Z report list, opened from the till's menu: a closed Z report is printed again. */
@RunWith(RobolectricTestRunner.class)
public class ZObracunPrintTest {

    @Test
    public void aClosedZReportIsPrintedAgain() throws Exception {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        AppCompatActivity till = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Orders.save(till, "Gotovina", "3830001");
        new ObracunRepository(till).createNextZObracun();
        // The entry gets a supplier of the activity it starts from. get() throws if no entry has
        // that label.
        TillOverflow.entries().stream().filter(e -> e.label.equals("Z obračuni")).findFirst().get().open(() -> till);
        ZObracunActivity list = Robolectric.buildActivity(ZObracunActivity.class, shadowOf(till).getNextStartedActivity()).setup().get();
        // Idling lets the list fill before its first row is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        ((ListView) list.findViewById(R.id.listViewOrders)).getChildAt(0).performClick();
        View print = list.findViewById(R.id.btnPrint);
        // isShown is true only if the button and all its parents are visible.
        assertTrue(print.isShown());
        print.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No company header is set, so the report goes to the print preview.
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(ADocumentRenderer.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringArrayListExtra("contentToPrint").toString().contains("Z Obračun št.: 1"));
    }
}
