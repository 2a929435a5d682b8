/*
 * Opens the saved lists screen the way the till's overflow menu does. It finds the "Naročila"
 * entry, lets it start an activity from a host, and builds ExportActivity from the intent it sent.
 * Two lists are saved, one is selected with a tap and deleted, and the counter must drop from 2 to
 * 1.
 */
package si.valrinia.POS_local.export;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.order_finishing.Orders;
import si.valrinia.POS_local.till.TillFixture;
import si.valrinia.POS_local.till.overflow.TillOverflow;

/** The saved lists (Naročila), opened from the till's menu: the counter after a delete. */
@RunWith(RobolectricTestRunner.class)
public class SavedListsCounterTest {

    @Test
    public void theCounterFollowsADelete() throws Exception {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
        AppCompatActivity till = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Orders.save(till, "", "3830001");
        Orders.save(till, "", "3830201");
        // The entry is looked up by its label, and get() throws if none matches. open receives a
        // supplier of the host, and the intent it starts is captured by the host's shadow.
        TillOverflow.entries().stream().filter(e -> e.label.equals("Naročila")).findFirst().get().open(() -> till);
        // Building the screen from the captured intent gives it exactly what the menu sent.
        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class, shadowOf(till).getNextStartedActivity()).setup().get();
        // Lets the list and counter load before the counter is first read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView counter = screen.findViewById(R.id.orderCounter);
        assertEquals("2", counter.getText().toString());

        // A single tap selects, once the double-tap time has passed.
        View row = ((ListView) screen.findViewById(R.id.listViewOrders)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // Advancing the looper past the double-tap timeout lets the pending single-tap
        // confirmation select the row before Delete is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        screen.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the deletion and the screen refresh that follows it.
        shadowOf(Looper.getMainLooper()).idle();

        // The counter reference was taken before the delete, so the screen must update that same
        // TextView rather than replace it.
        assertEquals("1", counter.getText().toString());
    }
}
