/*
 * Opens the category editor and a category's tile editor on a 320 dp by 640 dp configuration. In
 * each list's first row, it checks that the parent of the name view is at least half as wide as
 * the row. The tile editor is opened for the first category of the layout that exists after
 * logging in, passed as an intent extra.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.till.TillFixture;

/** The category and tile editors' rows on a small phone (320 dp wide). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp")
public class EditorRowWidthTest {

    /** The column of the first row's name takes at least half the row. */
    private static void assertNameReadable(Activity activity, int list, int name) {
        // Idling lets the RecyclerView lay out its rows; without it the view holder lookup below
        // finds no row.
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(0).itemView;
        View column = (View) row.findViewById(name).getParent();
        // Integer division: a 300-pixel row needs a name column of at least 150 pixels.
        assertTrue("name column " + column.getWidth() + " of " + row.getWidth(), column.getWidth() >= row.getWidth() / 2);
    }

    @Test
    public void categoryAndTileNamesKeepAReadableWidth() {
        TillFixture.logIn(true);
        assertNameReadable(Robolectric.buildActivity(UrediKategorijeActivity.class).setup().get(),
                R.id.listViewKategorije, R.id.tv_kategorija_ime);

        String drinks = TouchscreenSifrantEditor.layout().getCategories().get(0).getId();
        assertNameReadable(Robolectric.buildActivity(UrediArtikleActivity.class,
                new Intent().putExtra(UrediArtikleActivity.EXTRA_CATEGORY_ID, drinks)).setup().get(),
                R.id.listViewArtikli, R.id.tv_artikel_naziv);
    }
}
