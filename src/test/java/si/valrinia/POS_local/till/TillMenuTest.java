/*
 * Opens the till after login and reads the side menu's entries in order, comparing them with the
 * list each build flavour should show. The second test withholds four rights from a stored local
 * operator and loads that operator's permissions. It then expects those entries to be gone while
 * the rest keep their order.
 */
package si.valrinia.POS_local.till;

import static org.junit.Assert.assertEquals;
import static si.valrinia.POS_local.till.TillFixture.all;
import static si.valrinia.POS_local.till.TillFixture.idle;
import static si.valrinia.POS_local.till.TillFixture.text;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.till.overflow.TillSidePanel;

/** The till's side menu: what each build offers, less what the logged-in operator may not do. */
@RunWith(RobolectricTestRunner.class)
public class TillMenuTest {

    @Before
    public void logIn() {
        // With false, the till runs without a touchscreen layout here.
        TillFixture.logIn(false);
    }

    @After
    public void logOut() {
        // Loaded permissions are forgotten before logout so that the withheld rights do not carry
        // into the next test.
        Permissions.forget();
        TillFixture.logOut();
    }

    /** The lines of the menu of the till opened after login. */
    private static List<String> menu() {
        TillActivity till = Robolectric.buildActivity(TillActivity.class).setup().get();
        // Idling the main looper runs the work the activity posted during setup before the menu
        // toggle is searched for.
        idle();
        text(till.findViewById(R.id.till_root), "☰").performClick();
        List<String> lines = new ArrayList<>();
        // The panel is the first TillSidePanel under the till's root. Every TextView in it becomes
        // one line, in tree order, so an entry made of several text views would add several lines.
        for (TextView line : all(all(till.findViewById(R.id.till_root), TillSidePanel.class).get(0), TextView.class)) {
            lines.add(line.getText().toString());
        }
        return lines;
    }

    @Test
    public void eachBuildOffersOnlyWhatWorksThere() {
        // Product picks the build: Birobox has no Računi, Zaključi blagajno or Z obračuni entries,
        // and Taxphone adds Dobavnice.
        List<String> expected = Product.isBirobox() ? Arrays.asList("Naročila", "Obračun", "X obračun", "Nastavitve")
                : Product.isTaxphone() ? Arrays.asList("Naročila", "Računi", "Dobavnice", "Obračun", "X obračun",
                        "Zaključi blagajno", "Z obračuni", "Nastavitve")
                : Arrays.asList("Naročila", "Računi", "Obračun", "X obračun", "Zaključi blagajno", "Z obračuni", "Nastavitve");
        assertEquals(expected, menu());
    }

    @Test
    public void anOperatorWithoutARightDoesNotGetItsEntry() {
        OperatorStore store = OperatorStore.Factory.getStore(RuntimeEnvironment.getApplication());
        long id = store.insert(OperatorRecord.local("ana", "geslo", "", false));
        store.setWithheldPermissions(id, new HashSet<>(Arrays.asList(Permission.PERIODICNO_POROCILO.key,
                Permission.X_OBRACUN.key, Permission.ZAKLJUCI_BLAGAJNO.key, Permission.NASTAVITVE.key)));
        // The withheld set is stored first and the permissions are loaded from the store
        // afterwards, so the menu built next sees the reduced rights.
        Permissions.loadFor(RuntimeEnvironment.getApplication(), "ana", false);

        // The four withheld rights take away Obračun, X obračun, Zaključi blagajno and Nastavitve,
        // which leaves Birobox with Naročila alone.
        List<String> expected = Product.isBirobox() ? Arrays.asList("Naročila")
                : Product.isTaxphone() ? Arrays.asList("Naročila", "Računi", "Dobavnice", "Z obračuni")
                : Arrays.asList("Naročila", "Računi", "Z obračuni");
        assertEquals(expected, menu());
    }
}
