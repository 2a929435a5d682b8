/*
 * Shows the buyer code list and, depending on two boolean intent extras, either picks a buyer for
 * the current order, returns a partner's code, or lets the user manage partners. onCreate copies
 * the shared sifrantKupcev rows into originals and builds recordsByIndex, which maps list row
 * indices to PartnerStore records by trimmed code; row taps, long presses and row notes all read
 * that map. Edits go out to PartnerFormActivity and come back through onActivityResult. Each store
 * change in this class runs through write, which rebuilds the shared list, re-indexes and redraws.
 * A buyer choice returns its row index under EXTRA_CHOSEN_BUYER with RESULT_FIRST_USER; a pick
 * returns a trimmed code under EXTRA_CHOSEN_CODE with RESULT_OK.
 */
package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.layouts.HorizontalStatusBar;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.CodeListAdapter;
import si.valrinia.POS_local.sifranti.CodeListSpec;
import si.valrinia.POS_local.sifranti.DialogButtons;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.OnSelectedCallback;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.SifrantActivity;

public class BuyersActivity extends SifrantActivity implements OnSelectedCallback {
    /**
     * Carries the row index into the shared buyer list; the remove button sends -1.
     */
    public static String EXTRA_CHOSEN_BUYER = "EXTRACHOSENBUYERBUYERSACTIVITY";

    public static final String EXTRA_PICK = "EXTRAPICKBUYERSACTIVITY";
    public static final String EXTRA_CHOSEN_CODE = "EXTRACHOSENCODEBUYERSACTIVITY";

    public static final String EXTRA_MANAGE = "EXTRAMANAGEBUYERSACTIVITY";

    public static int EXTRA_RESULT_CODE = 5213; // just some positive integer

    private boolean manage; // CRUD mode
    private boolean pick;   // pick mode: returns the chosen partner's code
    /**
     * Volatile because write and the background refresh reassign it off the UI thread, while row
     * notes and long presses read it on the UI thread. Keys are indices into originals; index 0,
     * the header row, is never a key.
     */
    private volatile Map<Integer, PartnerRecord> recordsByIndex = new HashMap<>();

    private static final int REQUEST_FORM = 5232;

    private static final String BAR_FILL_COLOR = "#E8EBFC";
    private static final String BAR_STROKE_COLOR = "#C3CBF5";
    private static final int REMOVE_BUTTON_HEIGHT_DP = 40;
    private static final int REMOVE_BUTTON_WIDTH_DP = 88;
    private static final String ADD_TO_ORDER = "Dodaj na račun";

    private static final String COLUMN_CODE = "Oznaka";
    private static final String COLUMN_NAME = "Partner";
    private static final String COLUMN_STREET = "Ulica";
    private static final String COLUMN_POST_CODE = "Po";
    private static final String COLUMN_CITY = "Kraj";
    private static final String COLUMN_TAX_NUMBER = "Dav";
    private static final String SHOW_DETAILS = "Podrobnosti";
    private static final String ACTION_EDIT = "Uredi";
    private static final String ACTION_DELETE = "Izbriši";
    private static final String ACTION_REVERT = "Povrni na Kodarixovo različico";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row 0 of this list is the header row; data rows start at index 1, and those indices are
        // what gets returned and mapped.
        originals = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
        // Routes the base class's selection callback to onSelected, so a plain row choice ends the
        // activity with a row index.
        onItemSelected = this;
        manage = getIntent().getBooleanExtra(EXTRA_MANAGE, false);
        pick = getIntent().getBooleanExtra(EXTRA_PICK, false);

        init();
        setupList(partnerSpec(), this::onPartnerRowClicked);
        adapter.setOnItemLongPressed(new OnSelectedCallback() {
            @Override
            public void onSelected(int i) { onPartnerLongPressed(i); }
        });
        adapter.setRowNote(new CodeListAdapter.RowNote() {
            @Override
            public String noteFor(int originalIndex) {
                // Looked up on each call, so a note reflects whichever map indexRecords installed
                // last.
                return PartnerFormActivity.noteFor(recordsByIndex.get(originalIndex));
            }
        });
        indexRecords();
        // The selected-buyer bar with its remove button only appears in plain order mode, because
        // manage and pick modes never return a row index.
        if (!manage && !pick) {
            addRemovePartnerView();
        }
        finishInit();
        // A null partner sends no id extra, so the form returns a record with id 0 and
        // onActivityResult inserts it.
        enableAdd(() -> edit(null));
        // Reloads the list when partner data is refreshed in the background.
        backgroundRefresh(ProvisionedItem.PARTNERS, "Par_", "kupci", () -> {
            // Re-read because a refresh can replace the shared list object; reapplyQuery keeps the
            // user's current filter instead of showing the whole list.
            originals = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
            indexRecords();
            reapplyQuery();
        });
    }

    /** The code list layout: partner name as title, two detail lines. */
    private CodeListSpec partnerSpec() {
        return new CodeListSpec(COLUMN_NAME, null,
                CodeListSpec.lines(
                        CodeListSpec.line(new CodeListSpec.Segment(COLUMN_CODE),
                                new CodeListSpec.Segment(COLUMN_TAX_NUMBER)),
                        CodeListSpec.line(new CodeListSpec.Segment(COLUMN_STREET),
                                new CodeListSpec.Segment(COLUMN_POST_CODE, "", ", "),
                                new CodeListSpec.Segment(COLUMN_CITY, "", " "))));
    }

    /** List tap, by mode: manage opens the action menu, pick returns the code, otherwise a choice dialog. */
    private void onPartnerRowClicked(int originalIndex) {
        Row row = originals.get(originalIndex);
        // The dialog title is taken from column 1 by position rather than by looking up the
        // Partner column.
        String title = row.columns.get(1).getValue();
        // Manage mode reuses the long-press menu, so in that mode a row without a store record
        // does nothing when tapped.
        if (manage) { onPartnerLongPressed(originalIndex); return; }
        if (pick) { returnCode(row); return; }

        // POS flow: Podrobnosti | Dodaj na račun.
        AlertDialog alertDialog = new AlertDialog.Builder(BuyersActivity.this).setTitle(title).create();
        alertDialog.setView(DialogButtons.createRow(this, SHOW_DETAILS,
                () -> {
                    alertDialog.dismiss();
                    // The 0 returned to the details dialog is ignored there; adding from the
                    // details view ends exactly like the direct add button.
                    details().show(row, title, () -> { onSelected(originalIndex); return 0; });
                },
                ADD_TO_ORDER,
                () -> {
                    alertDialog.dismiss();
                    onSelected(originalIndex);
                }));
        alertDialog.show();
    }

    @Override
    protected List<Integer> searchIndices(String query) {
        // Matches through the store's search rather than the row text, then maps the trimmed codes
        // back to row indices through the Oznaka column; the set drops duplicate codes.
        Set<String> matchingCodes = new HashSet<>();
        for(PartnerRecord partner : store().search(query, 0)){
            matchingCodes.add(partner.getCode().trim());
        }
        return indicesOfCodes(matchingCodes,COLUMN_CODE);
    }

    private void addRemovePartnerView() {
        // Shown when there is no current table or partner; any exception from the lookup falls
        // back to this text.
        String currentPartnerName = "Prazno";
        try{
            currentPartnerName = GGlobals.tableCursorFactoryCreate().getPartner().getName();
        }catch(Exception e){
        }
        HorizontalStatusBar statusBar = new HorizontalStatusBar(this, 1.5f)
                .setBarColors(BAR_FILL_COLOR,BAR_STROKE_COLOR)
                .setLeftViewDefault("Izbrani kupec", currentPartnerName, true)
                .setRightViewButton("Odstrani", new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        try {
                            // -1 is not a valid row index and is returned to the caller as "remove
                            // the buyer".
                            onSelected(-1);
                        } catch (Exception e) {
                        }
                        return null;
                    }
                }, REMOVE_BUTTON_WIDTH_DP, REMOVE_BUTTON_HEIGHT_DP)
                .createView();

        // The layout must contain Items_table_buyers_root, or the bar cannot be attached.
        LinearLayout rootLayout = findViewById(R.id.Items_table_buyers_root);
        rootLayout.addView(statusBar);
    }

    @Override
    public void onSelected(int originalIndex) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CHOSEN_BUYER, originalIndex);
        // RESULT_FIRST_USER keeps this result apart from pick mode's RESULT_OK, which carries a
        // code instead of an index.
        setResult(RESULT_FIRST_USER, resultIntent);
        finish();
    }

    /** Pick mode: hand the partner's code (trimmed) back to the caller and close. */
    private void returnCode(Row row) {
        // The code column is found in the header row by the "Oznaka" prefix; if it is missing, the
        // method returns without finishing and the list stays open.
        int codeColumn = OrderListHelper.parseColumnIndex_StartsWith(
                originals.get(0), COLUMN_CODE);
        if (codeColumn < 0 || codeColumn >= row.columns.size()) return;
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CHOSEN_CODE,
                row.columns.get(codeColumn).getValue().trim());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /** Long-press menu by state. */
    private void onPartnerLongPressed(int originalIndex) {
        Row row = originals.get(originalIndex);
        PartnerRecord partner = recordsByIndex.get(originalIndex);
        // A row whose code has no store record gets no menu at all, not even details.
        if (partner == null) return; // no mapped record -> no actions
        final String name = partner.getName();
        List<String> actions = new ArrayList<>();
        actions.add(SHOW_DETAILS);
        // Edit and delete depend on the current lock state and on whether the partner is local;
        // revert is offered only for overridden partners.
        if (SifrantLocks.current().canEditPartner(partner.isLocal())) {
            actions.add(ACTION_EDIT);
            actions.add(ACTION_DELETE);
        }
        if (partner.isOverridden()) actions.add(ACTION_REVERT);

        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    // which indexes the same list the dialog was built from, so dispatch follows
                    // the order actions were added; the final else can only be revert.
                    String action = actions.get(which);
                    if (SHOW_DETAILS.equals(action)) details().show(row, name, null);
                    else if (ACTION_EDIT.equals(action)) edit(partner);
                    else if (ACTION_DELETE.equals(action)) confirmDelete(partner);
                    else confirmRevert(partner);
                })
                .show();
    }

    private void edit(PartnerRecord partner) {
        Intent formIntent = new Intent(this, PartnerFormActivity.class);
        // Only the id is passed; the form loads the record itself, and no id means a new partner.
        if (partner != null) formIntent.putExtra("EXTRAPARTNERIDPARTNERFORMACTIVITY", partner.getId());
        startActivityForResult(formIntent, REQUEST_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled forms and results without data are ignored; a returned id of 0 marks a new
        // record, so it is inserted, otherwise updated.
        if (requestCode == REQUEST_FORM && resultCode == RESULT_OK && data != null) {
            PartnerRecord saved =
                    (PartnerRecord) data.getSerializableExtra("EXTRAPARTNERPARTNERFORMACTIVITY");
            if (saved != null) {
                write(() -> {                          // off the UI thread
                    if (saved.getId() == 0) store().insert(saved);
                    else store().update(saved);
                });
            }
        }
    }

    private void confirmDelete(PartnerRecord partner) {
        String message = "Izbrišem partnerja " + partner.getName() + "?";
        // Imported partners get an extra warning that a later import will not bring them back.
        if (!partner.isLocal()) {
            message += " Ponovni uvoz ga ne bo vrnil.";
        }
        new AlertDialog.Builder(this)
                .setTitle("Izbriši partnerja")
                .setMessage(message + "\n\nŽe izdani računi ostanejo nespremenjeni.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Izbriši", (dialog, which) ->
                        write(() -> store().delete(partner.getId()))
                ).show();
    }

    private void confirmRevert(PartnerRecord partner) {
        new AlertDialog.Builder(this)
                .setTitle("Povrni na Kodarixovo različico")
                .setMessage("Spremembe partnerja " + partner.getName()
                        + " na tej blagajni bodo izgubljene.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Povrni", (dialog, which) ->
                        write(() -> {
                            // Overrides are cleared before storePartnersToDatabase runs, and write
                            // then reloads the list from the store.
                            store().clearOverrides(partner.getId());
                            EntryActivity.fetchAndStoreSifrant.storePartnersToDatabase();
                        })
                ).show();
    }

    /**
     * Runs a store mutation off the UI thread, then reloads the buyer list from the store
     * and redraws it. A failure is reported as a toast.
     */
    private void write(Runnable change) {
        // Opened on the UI thread before the worker starts.
        ApplicationStatusDisplayer.progressOpen(this, "Prosimo počakajte...", "Shranjujem");
        new Thread(new Runnable() {
            public void run() {
                try {
                    change.run();
                    // Order matters: mutate the store, rebuild the shared list, re-read originals,
                    // re-index, then redraw; redrawing earlier would show stale rows or map
                    // indices to the wrong records.
                    EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();
                    originals = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
                    indexRecords();
                    showWholeList();
                } catch (Exception ex) {
                    // Closing the progress display and showing the toast must happen on the UI
                    // thread, because this runnable runs on the worker.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ApplicationStatusDisplayer.progressClose();
                            Toast.makeText(BuyersActivity.this,
                                    "Shranjevanje ni uspelo: " + ex.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /** Rebuilds the row-index to record map after each list refresh. */
    private void indexRecords() {
        // The whole map is swapped in one assignment, so readers see either the old map or the new
        // one, never a half-built one.
        recordsByIndex = buildRecordIndex();
    }

    /**
     * Lines the rendered rows up with their store records by ``Oznaka``, for the row notes
     * and the long-press menu. Row 0 is the header row and is skipped.
     */
    private Map<Integer, PartnerRecord> buildRecordIndex() {
        Map<Integer, PartnerRecord> map = new HashMap<>();
        if (originals == null || originals.isEmpty()) return map;
        // Same prefix lookup as returnCode; without an Oznaka column no row gets a record.
        int codeColumn = OrderListHelper.parseColumnIndex_StartsWith(
                originals.get(0), COLUMN_CODE);
        if (codeColumn < 0) return map;

        Map<String, PartnerRecord> byCode = new HashMap<>();
        // If two store records share a trimmed code, the later one in getAll order wins.
        for (PartnerRecord record : store().getAll()) {
            byCode.put(record.getCode().trim(), record);
        }
        // Starts at 1 to skip the header. Example: rows [header, "P01 ", "P02", "P09"] with store
        // codes P01 and P02 give {1→P01, 2→P02}; row 3 gets no entry.
        for (int i = 1; i < originals.size(); i++) {
            Row row = originals.get(i);
            // Short rows and null codes are skipped rather than failing the whole index.
            if (codeColumn >= row.columns.size()) continue;
            String code = row.columns.get(codeColumn).getValue();
            if (code == null) continue;
            PartnerRecord record = byCode.get(code.trim());
            if (record != null) map.put(i, record);
        }
        return map;
    }

    private PartnerDetailsDialog details() {
        // A new dialog is built on each call from the current header row, so it follows any reload
        // of originals.
        return new PartnerDetailsDialog(this, originals.get(0));
    }

    private PartnerStore store() {
        // Fetched through the factory on each use rather than kept in a field.
        return PartnerStore.Factory.getStore(this);
    }
}
