/*
 * Saves one order through Orders.save on a plain host activity, then opens ExportActivity and
 * reads the first row of its list. The row's date, sum and invoice number must match the saved
 * order, and the print button must be GONE.
 */
package si.valrinia.POS_local.export;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.order_finishing.Orders;
import si.valrinia.POS_local.till.TillFixture;

/** The saved lists screen (Naročila) of a build other than birobox: full rows and no print button. */
@RunWith(RobolectricTestRunner.class)
public class SavedListsScreenTest {

    /**
     * Reads a row's text by view id. If the view is not a TextView, the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheWholeListAndThereIsNoPrintButton() throws Exception {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        OrderViewModel order = Orders.save(host, "", "3830001");

        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // Idling the main looper lets the list fill before child 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((ListView) screen.findViewById(R.id.listViewOrders)).getChildAt(0);

        assertEquals(order.getDate().toString(), text(row, R.id.tvDate_listviewitem_received_post));
        // The sum is formatted with a decimal comma and a euro sign: 1,20 € for the one scanned
        // article.
        assertEquals("1,20 €", text(row, R.id.tvSum_listviewitem_received_post));
        assertEquals("Račun #" + order.getInvoiceNumber(), text(row, R.id.tvInvoiceNumber));
        assertEquals(View.GONE, screen.findViewById(R.id.btnPrint).getVisibility());
    }
}
