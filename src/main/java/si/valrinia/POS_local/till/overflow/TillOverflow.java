/*
 * Builds the side-menu entries fresh on each call, filtered by the product checks and the user's
 * permissions as they stand at that moment. Each entry pairs a label with an action that takes an
 * Activity. Most entries start a screen by class, two call action methods, and one opens the
 * documents list with an extra. open asks the host for its Activity and does nothing when the host
 * has none.
 */
package si.valrinia.POS_local.till.overflow;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.export.ExportActivity;
import si.valrinia.POS_local.export.cumulative.VsiRacuniActivity;
import si.valrinia.POS_local.obracun.ObracunActions;
import si.valrinia.POS_local.obracun.PeriodReportActivity;
import si.valrinia.POS_local.obracun.ZObracunActivity;

/** The entries of the till's side menu: the screens reached from the till. */
public final class TillOverflow {

    /** The till page the menu was opened from. */
    public interface Host {
        /**
         * Returns the host's window, or null while it has none.
         */
        Activity getActivity();
    }

    /** One menu line. */
    public static final class Entry {
        public final String label;
        /**
         * Runs with the host's Activity; it is only called when that Activity is not null.
         */
        private final Consumer<Activity> action;

        Entry(String label, Class<? extends Activity> target) {
            // The class form wraps a plain startActivity for the target screen.
            this(label, activity -> activity.startActivity(new Intent(activity, target)));
        }

        Entry(String label, Consumer<Activity> action) {
            this.label = label;
            this.action = action;
        }

        /** Opens the entry's screen, or runs its action, from the host's window. */
        public void open(Host host) {
            Activity activity = host.getActivity();
            // A null Activity, for example while the host page is detached, makes the tap do
            // nothing.
            if (activity != null) action.accept(activity);
        }
    }

    private TillOverflow() {
    }

    /**
     * The order of the list is the order of the menu. "Naročila" is always first and is the only
     * entry added without a condition.
     */
    public static List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry("Naročila", ExportActivity.class));
        // Documents, closing the till and Z reports only where the build fiscalizes; Birobox saves lists.
        if (Product.fiscalizes())
            entries.add(new Entry("Računi", VsiRacuniActivity.class));
        if (Product.isTaxphone())
            entries.add(new Entry("Dobavnice", activity -> activity.startActivity(new Intent(activity, VsiRacuniActivity.class)
                    .putExtra(VsiRacuniActivity.EXTRA_IS_DOBAVNICA, true))));
        if (Permissions.allows(Permission.PERIODICNO_POROCILO))
            entries.add(new Entry("Obračun", PeriodReportActivity.class));
        if (Permissions.allows(Permission.X_OBRACUN))
            entries.add(new Entry("X obračun", ObracunActions::xObracun));
        // Closing the till needs both a fiscalizing build and the ZAKLJUCI_BLAGAJNO permission.
        if (Product.fiscalizes() && Permissions.allows(Permission.ZAKLJUCI_BLAGAJNO))
            entries.add(new Entry("Zaključi blagajno", ObracunActions::zakljuciBlagajno));
        if (Product.fiscalizes())
            entries.add(new Entry("Z obračuni", ZObracunActivity.class));
        if (Permissions.allows(Permission.NASTAVITVE))
            entries.add(new Entry("Nastavitve", NastavitveActivity.class));
        return entries;
    }
}
