package si.valrinia.POS_local.till.overflow;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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
        Activity getActivity();
    }

    /** One menu line. */
    public static final class Entry {
        public final String label;
        private final Consumer<Activity> action;

        Entry(String label, Class<? extends Activity> target) {
            this(label, activity -> activity.startActivity(new Intent(activity, target)));
        }

        Entry(String label, Consumer<Activity> action) {
            this.label = label;
            this.action = action;
        }

        /** Opens the entry's screen, or runs its action, from the host's window. */
        public void open(Host host) {
            Activity activity = host.getActivity();
            if (activity != null) action.accept(activity);
        }
    }

    private TillOverflow() {
    }

    public static List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry("Naročila", ExportActivity.class));
        entries.add(new Entry("Računi", VsiRacuniActivity.class));
        entries.add(new Entry("Obračun", PeriodReportActivity.class));
        entries.add(new Entry("X obračun", ObracunActions::xObracun));
        entries.add(new Entry("Zaključi blagajno", ObracunActions::zakljuciBlagajno));
        entries.add(new Entry("Z obračuni", ZObracunActivity.class));
        entries.add(new Entry("Nastavitve", NastavitveActivity.class));
        return entries;
    }
}
