/*
 * Drives the settings editor screens and checks what they persist: the preset comment list as a
 * JSON string, and the touchscreen layout's categories and tiles as read through
 * TouchscreenSifrantEditor. It also checks that a category screen destroyed mid-request shows no
 * new dialog. Each test logs in and empties the stored comment list first. The helpers walk a
 * dialog's view tree to find its fields, press its button by the text "Ok", and force a list
 * layout so rows exist before they are read.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.touchscreen_sifrant.OwnTouchscreenLayout;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillFixture;

/** The settings editors: preset comments, touchscreen categories and their tiles. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    @Before
    public void logIn() {
        TillFixture.logIn(true);
        // Starting from an empty list is what lets the exact JSON comparisons below hold.
        GPersistentString.Set("PRESET_COMMENTS_LIST", "");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, with each parent listed before its children, so get(0) in answer is the first
     * EditText in tree order.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Types into the open input dialog and presses its Ok. */
    private static void answer(String text) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        all(dialog, EditText.class).get(0).setText(text);
        // Matches the label text exactly, so a button labelled in any other way is never pressed.
        for (Button b : all(dialog, Button.class)) if (b.getText().toString().equals("Ok")) b.performClick();
        idle();
    }

    private static View row(Activity activity, int list, int position) {
        RecyclerView rv = activity.findViewById(list);
        // An exact 1000 × 2000 measure and layout creates the view holders that the screen's own
        // layout has not made yet.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void presetCommentsAreAddedTrimmedAndDeleted() {
        SeznamKomentarjevActivity activity = Robolectric.buildActivity(SeznamKomentarjevActivity.class).setup().get();
        activity.findViewById(R.id.screen_header_add).performClick();
        // Leading and trailing spaces are trimmed, the all-blank entry after this one is dropped,
        // and so only two comments are stored.
        answer("  Brez ledu ");
        activity.findViewById(R.id.screen_header_add).performClick();
        answer("   ");
        activity.findViewById(R.id.screen_header_add).performClick();
        answer("Z mlekom");
        assertEquals("[\"Brez ledu\",\"Z mlekom\"]", GPersistentString.Get("PRESET_COMMENTS_LIST"));

        // Deleting asks for confirmation first; the positive button confirms it.
        row(activity, R.id.listViewKomentarji, 0).findViewById(R.id.btn_izbrisi_komentar).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[\"Z mlekom\"]", GPersistentString.Get("PRESET_COMMENTS_LIST"));
    }

    @Test
    public void categoryIsAddedToTheTouchscreenLayout() {
        UrediKategorijeActivity activity = Robolectric.buildActivity(UrediKategorijeActivity.class).setup().get();
        activity.findViewById(R.id.screen_header_add).performClick();
        answer(" Juhe ");

        List<String> names = new ArrayList<>();
        for (SifrantCategory c : TouchscreenSifrantEditor.layout().getCategories()) names.add(c.getName());
        // The new category is trimmed and appended last, and the existing "Pijače" category stays.
        assertEquals("Juhe", names.get(names.size() - 1));
        assertTrue(names.contains("Pijače"));
    }

    @Test
    public void theSharedLayoutAnswerOpensNoDialogOnAScreenThatIsGone() throws Exception {
        // With the own layout on, switching it off brings up the dialog that the next step
        // answers.
        OwnTouchscreenLayout.turnOn();
        ActivityController<UrediKategorijeActivity> screen = Robolectric.buildActivity(UrediKategorijeActivity.class).setup();
        ((SwitchCompat) screen.get().findViewById(R.id.sw_lastna_postavitev)).setChecked(false);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // "Prevzemi skupno"
        shadowOf(Looper.getMainLooper()).runOneTask();   // the button's handler starts the server call
        Dialog progress = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();   // turned, not finishing, while the server call runs
        // Counted after the screen is gone, so any dialog opened when the server answer arrives
        // would raise this number.
        int shown = ShadowDialog.getShownDialogs().size();
        // Polls up to 500 times 10 ms, idling the main looper so that the server answer gets
        // delivered and the progress dialog can close.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }

        assertFalse(progress.isShowing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tilesAreHiddenAndPickedArticlesAdded() {
        SifrantCategory drinks = TouchscreenSifrantEditor.layout().getCategories().get(0);
        UrediArtikleActivity activity = Robolectric.buildActivity(UrediArtikleActivity.class,
                new Intent().putExtra(UrediArtikleActivity.EXTRA_CATEGORY_ID, drinks.getId())).setup().get();

        SwitchCompat active = row(activity, R.id.listViewArtikli, 0).findViewById(R.id.cb_artikel_aktiven);
        // The first tile starts visible, and clicking its switch sets it hidden.
        assertTrue(active.isChecked());
        active.performClick();
        assertTrue(TouchscreenSifrantEditor.categoryById(drinks.getId()).getTiles().get(0).isHidden());

        // "Dodaj artikel" opens the article list; choosing the cake there adds its tile here.
        activity.findViewById(R.id.btn_dodaj_artikel).performClick();
        // The picker is started for a result, which the test later answers through receiveResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ArticleActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<Row> rows = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;
        int cake = 0;
        while (!rows.get(cake).columns.get(0).getValue().equals("201")) cake++;
        // The chosen article is passed as that row index plus one.
        shadowOf(activity).receiveResult(picker, 1, new Intent().putExtra(ArticleActivity.EXTRA_CHOSE_ARTICLE, cake + 1));

        List<SifrantTile> tiles = TouchscreenSifrantEditor.categoryById(drinks.getId()).getTiles();
        // The picked article becomes a new last tile with its code and label, and it is not
        // hidden.
        assertEquals("201", tiles.get(tiles.size() - 1).getCode());
        assertEquals("Torta", tiles.get(tiles.size() - 1).getLabel());
        assertFalse(tiles.get(tiles.size() - 1).isHidden());
    }
}
