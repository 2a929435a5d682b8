/*
 * Static helpers let Robolectric tests work a card-menu screen through its views. open builds and
 * sets up an activity, and each action (tap, press, pick) is followed by idle, which runs the
 * tasks queued on the main looper so that resulting dialogs and started activities exist before
 * the next assertion. Cards are found among the direct children of card_menu_list by the visible
 * texts gathered under them, and headings are its direct TextView children. type, press and pick
 * act on the latest dialog shown, so a test must open a dialog before using them. fresh clears
 * static stores and caches and runs before each test.
 */
package si.valrinia.POS_local.common.cards;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.Stores;
import si.valrinia.POS_local.pricing.PriceLists;

/** Test helper: drives card screens through their views, as an operator would. */
public final class CardScreens {

    /**
     * Only static helpers; no instances are made.
     */
    private CardScreens() {
    }

    /** Drops what statics keep from the test before: stores, caches and service mode. */
    public static void fresh() {
        Stores.fresh();
        PriceLists.invalidate();
        TouchscreenSifrantStore.invalidate();
        ServiceMode.switchOff();
    }

    /**
     * setup() drives the activity through its lifecycle up to visible. The idle afterwards lets
     * work posted during creation run before the test looks at the views.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Runs the tasks already queued on the main looper, which includes click handlers' posted
        // work and dialog showing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card whose title (or any text) is exactly {@code title}, or null. */
    public static View card(Activity activity, String title) {
        // Only direct children of the menu list are searched, and only ViewGroups among them, so
        // heading TextViews never match. Matching is whole-text equality through List.contains,
        // hidden texts are ignored, and the first matching card wins.
        LinearLayout list = activity.findViewById(R.id.card_menu_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ViewGroup && texts(child).contains(title)) {
                return child;
            }
        }
        return null;
    }

    public static void tap(Activity activity, String title) {
        View card = card(activity, title);
        // A missing card fails with the title in the message instead of a NullPointerException on
        // the click.
        assertNotNull("no card " + title, card);
        card.performClick();
        // Idles so that whatever the click opens, such as a dialog or a started activity, can be
        // inspected straight away.
        idle();
    }

    /** The group headings, in order. */
    public static List<String> headings(Activity activity) {
        List<String> out = new ArrayList<>();
        LinearLayout list = activity.findViewById(R.id.card_menu_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Cards are ViewGroups and never TextViews, so only the plain heading views are
            // collected here.
            if (list.getChildAt(i) instanceof TextView) {
                out.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return out;
    }

    /** The titles of a group's cards, in order. */
    public static List<String> titles(CardItem group) {
        List<String> out = new ArrayList<>();
        for (CardItem item : group.getChildren()) {
            out.add(item.title);
        }
        return out;
    }

    /** The visible texts under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE cuts off its whole subtree, so texts under a hidden
        // container are skipped even if the children are VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth-first and in child order. Buttons, switches and edit fields are TextViews too, so
        // their labels and contents are collected as well.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static Dialog dialog() {
        // Fails with "no dialog" when none has been shown yet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Types into the first text field of the latest dialog. */
    public static void type(String text) {
        // Searches the latest dialog's whole decor view, so the field may sit anywhere in its
        // layout.
        EditText field = first(dialog().getWindow().getDecorView());
        assertNotNull("no field", field);
        field.setText(text);
    }

    /**
     * Depth-first, and it returns the first EditText in child order. Unlike collect, it does not
     * skip hidden views.
     */
    private static EditText first(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = first(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses a button of the latest (androidx) dialog. */
    public static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        // which is a DialogInterface.BUTTON_* constant. The cast fails if the latest dialog is not
        // an androidx AlertDialog, such as a DatePickerDialog.
        idle();
    }

    /** Picks a row of the latest (androidx) list dialog. */
    public static void pick(int index) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getListView()
                .performItemClick(null, index, index);
        // The row position is also passed as the item id, and the view argument is null.
        idle();
    }
}
