package si.valrinia.POS_local.till;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.persistent.GPersistentArticlesCodeList;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.FetchAndStoreSifrant;
import si.valrinia.POS_local.entry.ValriniaOperater;

/** Test setup: an operator logged in with an imported article code list, as login leaves it. */
public final class TillFixture {

    /** One page of the article code list as the server sends it. */
    static final String ARTICLES = "{\"Rows\":["
            + row("Šifra artikla", "Naziv", "Cena z davkom", "Barkoda", "Davek", "EM")
            + "," + row("101", "Kava", "1,20", "3830001", "22", "")
            + "," + row("102", "Čaj", "1.234,50", "", "9,5", "kos")
            + "," + row("201", "Torta", "3,50", "3830201", "9,5", "")
            + "," + row("301", "Brez cene", "", "", "22", "")
            + "]}";

    /** A touchscreen layout: drinks with coffee (keyed by barcode) and tea, and cakes. */
    static final String TOUCHSCREEN = "["
            + "{\"element\":0,\"sifra\":\"PIJ\",\"opis\":\"Pijače\",\"nCol\":1,\"children\":["
            + "{\"element\":1,\"sifra\":\"3830001\",\"opis\":\"Kava\"},{\"element\":1,\"sifra\":\"102\",\"opis\":\"Čaj\"}]},"
            + "{\"element\":0,\"sifra\":\"SLA\",\"opis\":\"Sladice\",\"nCol\":2,\"children\":[{\"element\":1,\"sifra\":\"201\",\"opis\":\"Torta\"}]}]";

    private TillFixture() {
    }

    static String row(String... values) {
        StringBuilder json = new StringBuilder("{\"Columns\":[");
        for (int i = 0; i < values.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"Value\":\"").append(values[i]).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** Logs an operator in and imports the code list through the login's own path. */
    public static void logIn(boolean withTouchscreen) {
        TestSupport.forgetProcessState();
        GGlobals.buyerName = "";
        ValriniaOperater operator = new ValriniaOperater();
        operator.username = "ana";
        operator.password = "geslo";
        GGlobals.vpisaniOperater = operator;
        GPersistentArticlesCodeList.SetPages(1);
        GPersistentArticlesCodeList.Set(ARTICLES, 1);
        EntryActivity.fetchAndStoreSifrant = new FetchAndStoreSifrant();
        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
        GPersistentTouchscreen.Set(withTouchscreen ? TOUCHSCREEN : "");
        TouchscreenSifrantStore.invalidate();
    }

    /** Leaves no login or cached layout behind for the next test class. */
    public static void logOut() {
        GGlobals.vpisaniOperater = null;
        EntryActivity.fetchAndStoreSifrant = null;
        TouchscreenSifrantStore.invalidate();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view under root of the given type, in tree order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** The text view under root whose text starts with the given text, or null. */
    static TextView text(View root, String prefix) {
        for (TextView view : all(root, TextView.class)) if (view.getText().toString().startsWith(prefix)) return view;
        return null;
    }
}
