/*
 * Goes from the till's side menu to the delivery-note register, and from there to one note's
 * preview, whose storno button marks the stored order as stornoed. Two orders are saved for a
 * partner on table 1, a Gotovina one and a Dobavnica one. The register must list exactly one of
 * them, and the preview titles it Dobavnica #1. Login and table 1 are set before each test, and
 * the till is logged out after.
 */
package si.valrinia.POS_local.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.till.TillFixture.idle;
import static si.valrinia.POS_local.till.TillFixture.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.export.cumulative.DocumentPreviewActivity;
import si.valrinia.POS_local.export.cumulative.VsiRacuniActivity;
import si.valrinia.POS_local.order_finishing.Orders;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** Taxphone's till menu opens the delivery-note register, and a delivery note's preview and storno from it. */
@RunWith(RobolectricTestRunner.class)
public class TillDeliveryNotesTest {

    @Before
    public void logIn() {
        TillFixture.logIn(false);
        GPersistentCurrentTable.Set(1);
    }

    @After
    public void logOut() {
        TillFixture.logOut();
    }

    @Test
    public void theMenuOpensTheDeliveryNoteRegisterAndANotesPreviewAndStorno() throws Exception {
        // Premise and device ids are stored before saving. Both saves pass the stored
        // createInvoice value on to Orders.save.
        GPersistentFursData.Set("{\"business_premise_id\":\"PP1\",\"electronic_device_id\":\"B1\"}");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The partner is set on table 1's cursor before the two saves.
        GGlobals.tableCursorFactoryCreate(1).setPartner(new Partner("Kupec d.o.o.", "K1", 2, Row.createSeparation()));
        Orders.save(host, GPersistentFursData.Get("createInvoice"), "Gotovina", "3830201");
        OrderViewModel note = Orders.save(host, GPersistentFursData.Get("createInvoice"), "Dobavnica", "3830001");
        TillActivity till = Robolectric.buildActivity(TillActivity.class).setup().get();
        idle();
        View root = till.findViewById(R.id.till_root);
        // The ☰ view opens the side menu, and the Dobavnice entry starts the register.
        text(root, "☰").performClick();
        text(root, "Dobavnice").performClick();

        VsiRacuniActivity register = Robolectric.buildActivity(VsiRacuniActivity.class,
                shadowOf(till).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Pregled dobavnic", ((TextView) register.findViewById(R.id.tvListTitle)).getText().toString());
        // The list is the first child of listContainer, and its adapter must hold one item.
        RecyclerView list = (RecyclerView) ((ViewGroup) register.findViewById(R.id.listContainer)).getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
        // A RecyclerView creates child views only during layout, so measuring and laying it out at
        // 480×800 is what makes getChildAt(0) non-null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();

        DocumentPreviewActivity preview = Robolectric.buildActivity(DocumentPreviewActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Dobavnica #1", ((TextView) preview.findViewById(R.id.tvDocumentTitle)).getText().toString());
        assertTrue(((TextView) preview.findViewById(R.id.tvDocument)).getText().toString().contains("DOBAVNICA"));
        preview.findViewById(R.id.btnStorniraj).performClick();
        // The storno finishes asynchronously. The preview finishing signals that it is done, and
        // then the stored order is looked up by the note's id.
        TestSupport.waitFor("the storno", preview::isFinishing);
        assertTrue(OrderStore.Factory.getStore(preview).getOrderById(note.getId()).getIsStornoed());
    }
}
