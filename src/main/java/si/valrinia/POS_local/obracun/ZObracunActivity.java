/*
 * Lists the closed Z reports and acts on the one selected in the list: print it again, or upload
 * its text to the server. Both actions read the fiscal data through SecurePrintGetCredentials and
 * then build the same lines with ZObracunText. Export first checks for a server connection,
 * uploads on a background thread and marks the report exported only after the upload succeeds.
 */
package si.valrinia.POS_local.obracun;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.export.cumulative.SecurePrintGetCredentials;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.printing.DocumentPreviewText;

/**
 * The closed Z reports, newest first (ZObracunActivityView). The selected report can be printed
 * again, or exported to the server as text and marked exported.
 */
public class ZObracunActivity extends AppCompatActivity {

    /**
     * The reports the view was built with; the view's selected indices point into this list.
     */
    List<Obracun> items;
    private ZObracunActivityView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ObracunRepository(this).getAllZObracun();
        view = new ZObracunActivityView(this, items);
        view.setupGui();
    }

    /** The selected report, or null (with a warning) when none is selected. */
    private Obracun selected() {
        // Only the first selected index is used when several are selected.
        List<Integer> picked = view.adapter.selectedItemIndices;
        if (picked.isEmpty()) {
            Utility.showWarningDialog(this, "Izberite obračun.");
            return null;
        }
        return items.get(picked.get(0));
    }

    void onPrintButtonClick() {
        Obracun obracun = selected();
        if (obracun == null) return;
        new SecurePrintGetCredentials(this, data -> {
            try {
                // Prints right away, with a no-op completion callback.
                new PrintImmediatelyOrDelay_Switch(true, this, () -> { }).Go(ZObracunText.lines(getApplicationContext(), obracun, data));
            } catch (Exception e) {
                Utility.showErrorDialog(this, e.getMessage(), e);
            }
        }).print();
    }

    void onExportButtonClick() {
        Obracun obracun = selected();
        if (obracun == null) return;
        IDataAccessor accessor = DataAccessorSingleton.getInstance();
        // Checked before any data is read, so nothing is built when there is no server account.
        if (accessor == null) {
            Utility.showWarningDialog(this, "Naprava ni povezana z računom na strežniku.");
            return;
        }
        // The upload and the database work run on a new thread, started once the fiscal data
        // arrives on the UI thread.
        new SecurePrintGetCredentials(this, data -> new Thread(() -> {
            try {
                ArrayList<String> lines = ZObracunText.lines(getApplicationContext(), obracun, data);
                // The file name carries the report number, e.g. number 12 gives
                // "Z_obracun_12.txt"; the upload overwrites a file of that name.
                accessor.UploadWithOverwrite("Z_obracun_" + obracun.getNumber() + ".txt", DocumentPreviewText.of(lines));
                ObracunRepository repository = new ObracunRepository(this);
                // Skipped when the upload throws, so a failed export stays unmarked.
                repository.markExported(obracun);
                view.restartListView(repository.getAllZObracun());
            } catch (Exception e) {
                Utility.showErrorDialog(this, "Izvoz obračuna ni uspel.", e);
            }
        }).start()).print();
    }
}
