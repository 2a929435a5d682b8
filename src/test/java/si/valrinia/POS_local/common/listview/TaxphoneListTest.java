/*
 * Tests for TaxphoneListViewAdapter's row selection and double-tap opening, using real touch
 * events on rows built by getView. The tap helper dispatches down/up pairs to a row, then advances
 * the main looper past the double-tap timeout, so any pending single-tap handling runs before the
 * test asserts. The constructor's last flag decides between multi-selection and single selection.
 * The callback receives the order and its position when a row is double-tapped.
 */
package si.valrinia.POS_local.common.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

/** Selecting rows of the saved-orders list. */
@RunWith(RobolectricTestRunner.class)
public class TaxphoneListTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own activity and list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Serves only as the parent passed to getView.
     */
    private final ListView list = new ListView(activity);

    /**
     * Three orders with invoice numbers "1" to "3" and identical date and total, so only the
     * number tells them apart.
     */
    private List<OrderViewModel> orders() throws Exception {
        List<OrderViewModel> orders = new ArrayList<>();
        for (String number : new String[]{"1", "2", "3"}) {
            OrderViewModel order = new OrderViewModel();
            order.setInvoiceNumber(number);
            order.setDateString("2026-03-04 10:20:30");
            order.setTotal("5,00 EUR");
            orders.add(order);
        }
        return orders;
    }

    /**
     * Each tap is a down at t + 80·i and an up 20 ms later, at (5, 5) inside the row. Two taps
     * therefore fall 80 ms apart, inside the double-tap timeout. getView is called without a view
     * to reuse, so the row is built fresh each time.
     */
    private void tap(TaxphoneListViewAdapter<OrderViewModel> adapter, int position, int taps) {
        View row = adapter.getView(position, null, list);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 80 * i, MotionEvent.ACTION_DOWN, 5, 5, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 80 * i + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // Idles 50 ms beyond the double-tap timeout, so a tap that is not followed by a second one
        // has been handled as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    @Test
    public void tapsSelectRowsForExportAndADoubleTapOpensTheOrder() throws Exception {
        List<OrderViewModel> orders = orders();
        List<String> opened = new ArrayList<>();
        // The listener records "invoice@position". The true flag lets several rows stay selected.
        TaxphoneListViewAdapter<OrderViewModel> adapter = new TaxphoneListViewAdapter<>(orders, activity,
                (order, position) -> opened.add(order.getInvoiceNumber() + "@" + position), true);

        tap(adapter, 0, 1);
        tap(adapter, 2, 1);
        // The selected indices keep the order in which the rows were tapped.
        assertEquals(Arrays.asList(0, 2), adapter.selectedItemIndices);
        tap(adapter, 0, 1);
        // Tapping a row that is already selected removes it.
        assertEquals(Arrays.asList(2), adapter.selectedItemIndices);

        tap(adapter, 1, 2);
        // The double tap on row 1 opens the order with invoice "2".
        assertEquals(Arrays.asList("2@1"), opened);

        adapter.restart();
        // restart() clears the selection.
        assertTrue(adapter.selectedItemIndices.isEmpty());
    }

    @Test
    public void singleSelectionMovesToTheLastTappedRow() throws Exception {
        // With false, a new tap replaces the earlier selection. No open callback is given.
        TaxphoneListViewAdapter<OrderViewModel> adapter = new TaxphoneListViewAdapter<>(orders(), activity, null, false);
        tap(adapter, 0, 1);
        tap(adapter, 1, 1);
        assertEquals(Arrays.asList(1), adapter.selectedItemIndices);
    }
}
