/*
 * Lists articles from the fetched code-list rows and runs in one of three modes chosen from the
 * launching intent. In manage mode a tap opens edit, delete or revert actions for rows that have a
 * local article record. In pick mode a tap returns the row's trimmed code. Otherwise a tap returns
 * the row position plus one. Rows are matched to local records by their trimmed code, and that map
 * is rebuilt whenever the rows change, after a background refresh or after a write. Writes run on
 * a worker thread and then reload and redisplay the list, and a saved form result also carries the
 * chosen category and active status over to the touchscreen tiles that hold the article's code.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.CodeListSpec;

/**
 * Article code list. Browses the fetched articles, returns a pick for orders,
 * and in manage mode (EXTRA_MANAGE) offers edit, delete and revert of local
 * article records on long-press or select.
 */
public class ArticleActivity extends SifrantActivity
        implements OnSelectedCallback {

    /**
     * Header text used to find the code column in row 0; both pick-mode selection and the record
     * index depend on this lookup.
     */
    private static final String COLUMN_CODE = "Šifra";
    /**
     * Shown when a long-pressed article offers no action: editing is locked and the record has no
     * override to revert.
     */
    static final String OWNED_BY_VALRINIA =
            "Artikli se urejajo v Birokratu. Za spremembo na blagajni vklopite "
          + "servisni način (Nastavitve > Funkcije aplikacije).";

    /**
     * Lets onActivityResult recognise the result of the article form that edit starts.
     */
    private static final int REQUEST_FORM = 5231;

    public static int EXTRA_RESULT_CODE = 5215;
    /**
     * Boolean extra; when it is true, every tap opens the manage actions instead of returning a
     * result.
     */
    public final static String EXTRA_MANAGE = "EXTRAMANAGEARTICLESACTIVITY";
    /**
     * Boolean extra for pick mode: a tap returns the trimmed code under EXTRA_CHOSEN_SIFRA with
     * RESULT_OK.
     */
    public final static String EXTRA_PICK = "EXTRAPICKARTICLESACTIVITY";
    public final static String EXTRA_CHOSEN_SIFRA = "EXTRACHOSENSIFRAARTICLESACTIVITY";
    /**
     * Default-mode result extra: the tapped position plus one, returned with RESULT_FIRST_USER.
     */
    public static String EXTRA_CHOSE_ARTICLE = "EXTRACHOSENARTIKELARTIKELSACTIVITY";

    private boolean manage;

    /** List row index -> local article record with the same code. */
    private volatile Map<Integer, ArticleRecord> recordsByIndex = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // indexRecords below reads these rows, and row 0 serves as the header row for the
        // code-column lookup.
        originals = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;

        // Registers this activity as the selection handler; onSelected then picks a branch by
        // mode.
        onItemSelected = this;
        manage = getIntent().getBooleanExtra(EXTRA_MANAGE, false);

        init();

        setupList(articleSpec(), this);
        adapter.setOnItemLongPressed(this::onArticleLongPressed);
        // Each row's note comes from its local record in recordsByIndex; rows without a record
        // pass null to noteFor.
        adapter.setRowNote(position ->
                ArticleFormActivity.noteFor(recordsByIndex.get(position)));

        // Builds the row-to-record map that long-press, manage-mode taps and row notes read.
        indexRecords();
        finishInit();
        // The add action is offered only when the current locks allow adding; edit(null) then
        // opens an empty form.
        if (SifrantLocks.current().canAddArticles()) {
            enableAdd(this::onAddPressed);
        }

        // The callback takes the new rows, rebuilds the record index against them and reruns the
        // current query, so row indices and the map stay in step.
        backgroundRefresh(ProvisionedItem.ARTICLES, "Art_", "artikli", () -> {
            originals = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;
            indexRecords();
            reapplyQuery();
        });
    }

    /**
     * Name as the title, price on the right, and one line with code, VAT
     * and barcode.
     */
    private CodeListSpec articleSpec() {
        return new CodeListSpec("Naziv",
                new CodeListSpec.Segment("Cena", " €", ""),
                CodeListSpec.lines(CodeListSpec.line(
                        new CodeListSpec.Segment(COLUMN_CODE),
                        new CodeListSpec.Segment("Davek", " %", " · "),
                        new CodeListSpec.Segment("Barkoda"))));
    }

    /** Searches the local article store and maps the matching codes back to list indices. */
    @Override
    protected List<Integer> searchIndices(String query) {
        // A set collects the trimmed codes of the matching local records, which drops duplicate
        // codes before they are mapped back to list indices.
        Set<String> localCodes = new HashSet<>();
        for (ArticleRecord record : store().search(query, 0, 0))
            localCodes.add(record.getCode().trim());
        return indicesOfCodes(localCodes, COLUMN_CODE);
    }

    @Override
    public void onSelected(int position) {
        // In manage mode a tap behaves like a long-press, so a row without a local record does
        // nothing.
        if (manage) {
            onArticleLongPressed(position);
            return;
        }
        if (this.getIntent().getBooleanExtra(EXTRA_PICK, false)) {
            // position indexes originals directly, and the code column is found from row 0.
            Row currentRow = originals.get(position);
            int codeColumn = OrderListHelper.parseColumnIndex_StartsWith(originals.get(0), COLUMN_CODE);
            // If there is no code column, or the row is shorter than it, nothing is returned and
            // the activity stays open.
            if (codeColumn >= 0 && codeColumn < currentRow.columns.size()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_CHOSEN_SIFRA, currentRow.columns.get(codeColumn).getValue().trim());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            return;
        }

        Intent returnIntent = new Intent();
        // The result is the position plus one, e.g. position 3 returns 4, sent with
        // RESULT_FIRST_USER rather than RESULT_OK.
        returnIntent.putExtra(EXTRA_CHOSE_ARTICLE, position + 1);
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    // ---------------------------------------------------------------------
    // Manage actions
    // ---------------------------------------------------------------------

    private static final String ACTION_EDIT = "Uredi";
    private static final String ACTION_DELETE = "Izbriši";
    private static final String ACTION_REVERT = "Povrni na Birokratovo različico";

    private void onArticleLongPressed(int position) {
        // Only rows backed by a local record have actions; a press on any other row is ignored.
        ArticleRecord record = recordsByIndex.get(position);
        if (record == null) return;

        // Edit and delete come together under the edit lock, while revert is added for any
        // overridden record whatever the lock; e.g. a locked, overridden record offers only
        // revert.
        List<String> actions = new ArrayList<>();
        if (SifrantLocks.current().canEditArticles()) {
            actions.add(ACTION_EDIT);
            actions.add(ACTION_DELETE);
        }
        if (record.isOverridden()) actions.add(ACTION_REVERT);

        if (actions.isEmpty()) {
            // No action available: explain why.
            new AlertDialog.Builder(this)
                    .setTitle(record.getName())
                    .setMessage(OWNED_BY_VALRINIA)
                    .setPositiveButton("V redu", null)
                    .show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(record.getName())
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    // which indexes the same list that is shown as items, so any entry that is
                    // neither edit nor delete is revert.
                    String action = actions.get(which);
                    if (ACTION_EDIT.equals(action)) edit(record);
                    else if (ACTION_DELETE.equals(action)) confirmDelete(record);
                    else confirmRevert(record);
                })
                .show();
    }

    // ---------------------------------------------------------------------
    // Add / edit
    // ---------------------------------------------------------------------

    private void onAddPressed() {
        // A null record starts the form without an id, as a new article.
        edit(null);
    }

    private void edit(ArticleRecord record) {
        Intent intent = new Intent(this, ArticleFormActivity.class);
        // The id extra is set only for existing records.
        if (record != null)
            intent.putExtra("EXTRAARTICLEIDARTICLEFORMACTIVITY", record.getId());
        startActivityForResult(intent, REQUEST_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data is applied; a cancelled form leaves the store
        // untouched.
        if (requestCode == REQUEST_FORM && resultCode == RESULT_OK && data != null) {
            ArticleRecord saved =
                    (ArticleRecord) data.getSerializableExtra("EXTRAARTICLEARTICLEFORMACTIVITY");
            ArticleFormActivity.CategoryChoice category =
                    (ArticleFormActivity.CategoryChoice) data.getSerializableExtra(
                            "EXTRACATEGORYARTICLEFORMACTIVITY");
            // The status is only applied when the form returned one.
            Boolean active = data.hasExtra("EXTRAACTIVEARTICLEFORMACTIVITY")
                    ? data.getBooleanExtra("EXTRAACTIVEARTICLEFORMACTIVITY", true)
                    : null;
            // Without a saved record nothing is written, even if a category or status came back.
            // An id of 0 marks a new record, and insert supplies the id that the touchscreen steps
            // use; any other id is updated in place.
            if (saved != null) write(() -> {
                long id = saved.getId();
                if (id == 0L) {
                    id = store().insert(saved);
                } else {
                    store().update(saved);
                }
                // The category is applied before the status, so a tile that placeOnTouchscreen
                // added or moved is included in the status pass.
                placeOnTouchscreen(id, category);
                showOnTouchscreen(id, active);
            });
        }
    }

    /**
     * Mirrors the chosen status onto every touchscreen tile of the article.
     */
    private void showOnTouchscreen(long articleId, Boolean active) {
        // A null status means the form sent none, so tile visibility stays as it is.
        if (active == null) return;
        // The record is reloaded by id so that the stored code is used; a missing record or an
        // empty code leaves the tiles untouched.
        ArticleRecord saved = store().getById(articleId);
        if (saved == null || saved.getCode().trim().isEmpty()) return;

        String code = saved.getCode().trim();
        for (SifrantCategory category : TouchscreenSifrantEditor.categoriesHolding(code)) {
            SifrantTile tile = TouchscreenSifrantEditor.tileIn(category, code);
            // Only tiles whose hidden flag disagrees with the status change: with active true a
            // hidden tile is shown, and with active false a visible tile is hidden.
            if (tile != null && tile.isHidden() == active)
                TouchscreenSifrantEditor.setTileHidden(tile, !active);
        }
    }

    /**
     * Mirrors the form's category choice onto the touchscreen. Moves only the
     * first occurrence.
     */
    private void placeOnTouchscreen(long articleId,
                                    ArticleFormActivity.CategoryChoice choice) {
        // A null or unchanged choice leaves tile placement as it is.
        if (choice == null || choice.isUnchanged()) return;
        ArticleRecord saved = store().getById(articleId);
        if (saved == null || saved.getCode().trim().isEmpty()) return;

        String code = saved.getCode().trim();
        List<SifrantCategory> held = TouchscreenSifrantEditor.categoriesHolding(code);

        // Choosing none deletes the article's tile from every category that holds it.
        if (choice.isNone()) {
            for (SifrantCategory category : held)
                TouchscreenSifrantEditor.deleteTile(category, TouchscreenSifrantEditor.tileIn(category, code));
            return;
        }

        SifrantCategory target;
        // A new name creates a category; otherwise the chosen id is looked up, and a null result
        // stops here.
        if (choice.getNewName() != null) {
            target = TouchscreenSifrantEditor.addCategory(choice.getNewName());
        } else {
            target = TouchscreenSifrantEditor.categoryById(choice.getId());
        }
        if (target == null) return;

        // If the article already has a tile, only the one in the first holding category is moved,
        // and nothing happens when that category is already the target; tiles in further
        // categories stay where they are.
        if (!held.isEmpty()) {
            SifrantCategory from = held.get(0);
            if (from == target) return;
            TouchscreenSifrantEditor.moveTileToCategory(from, TouchscreenSifrantEditor.tileIn(from, code), target);
        } else {
            // With no existing tile a new one is added, titled by the trimmed name or, if that is
            // empty, by the code.
            String title = saved.getName().trim();
            TouchscreenSifrantEditor.addTile(target, code, title.isEmpty() ? code : title);
        }
    }

    private void confirmDelete(ArticleRecord record) {
        // The lock decides whether an article sold this year may be deleted; if not, only an
        // explanation is shown.
        boolean soldThisYear = soldThisYear(record);
        if (!SifrantLocks.current().canDeleteArticle(soldThisYear)) {
            new AlertDialog.Builder(this)
                    .setTitle("Izbriši artikel")
                    .setMessage("Artikel " + record.getName() + " je bil letos že prodan, zato "
                            + "ga ni mogoče izbrisati. Izbrisati ga bo mogoče v novem letu "
                            + "ali v servisnem načinu.")
                    .setPositiveButton("V redu", null)
                    .show();
            return;
        }

        // A Valrinia-owned article is not brought back by a re-import.
        String warning = record.isLocal()
                ? "Izbrišem artikel " + record.getName() + "?"
                : "Izbrišem artikel " + record.getName() + "? Ponovni uvoz ga ne bo vrnil.";

        // Deletion runs only from the positive button, and write then reloads the rows and
        // rebuilds the index.
        new AlertDialog.Builder(this)
                .setTitle("Izbriši artikel")
                .setMessage(warning + "\n\nŽe izdani računi ostanejo nespremenjeni.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Izbriši", (dialog, which) ->
                        write(() -> store().delete(record.getId())))
                .show();
    }

    /** Drops the local overrides and stores the Valrinia articles again. */
    private void confirmRevert(ArticleRecord record) {
        new AlertDialog.Builder(this)
                .setTitle("Povrni na Birokratovo različico")
                .setMessage("Spremembe artikla " + record.getName() + " na tej blagajni bodo izgubljene.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Povrni", (dialog, which) -> write(() -> {
                    // The overrides are cleared first, then the Valrinia articles are stored
                    // again, so the record takes the imported values.
                    store().clearOverrides(record.getId());
                    EntryActivity.fetchAndStoreSifrant.storeArticlesToDatabase();
                }))
                .show();
    }

    // ---------------------------------------------------------------------
    // Local write, off the UI thread
    // ---------------------------------------------------------------------

    /** Runs the change on a background thread, then reloads and shows the list. */
    private void write(Runnable change) {
        // The dialog opens on the calling thread before the work starts; the failure branch closes
        // it on the UI thread and shows the exception message.
        ApplicationStatusDisplayer.progressOpen(this, "Prosimo počakajte...", "Shranjujem");
        new Thread(() -> {
            try {
                change.run();
                // The code list is rebuilt after the change and the rows are reloaded, so the
                // record index is rebuilt against the new row positions rather than stale ones.
                EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
                originals = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;
                indexRecords();
                showWholeList();
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    ApplicationStatusDisplayer.progressClose();
                    Toast.makeText(this, "Shranjevanje ni uspelo: " + ex.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** Rebuilds the row index -> local record map from the current rows. */
    private void indexRecords() {
        // The new map replaces the old one in a single assignment; because the field is volatile,
        // other threads see the replacement.
        recordsByIndex = buildRecordIndex();
    }

    private Map<Integer, ArticleRecord> buildRecordIndex() {
        Map<Integer, ArticleRecord> index = new HashMap<>();
        // Missing or empty rows, or no code column in row 0, give an empty map, so no row has
        // actions.
        if (originals == null || originals.isEmpty()) return index;
        int codeColumn = OrderListHelper.parseColumnIndex_StartsWith(originals.get(0), COLUMN_CODE);
        if (codeColumn < 0) return index;

        Map<String, ArticleRecord> byCode = new HashMap<>();
        // Records are keyed by trimmed code; when codes repeat, the later record from getAll
        // replaces the earlier one.
        for (ArticleRecord record : store().getAll())
            byCode.put(record.getCode().trim(), record);

        for (int i = 1; i < originals.size(); i++) { //Index 0 is the master row
            Row row = originals.get(i);
            // Rows too short for the code column, or with a null code, get no entry; e.g. code "
            // A1 " in row 4 maps 4 to the record whose code trims to "A1".
            if (codeColumn >= row.columns.size()) continue;
            String code = row.columns.get(codeColumn).getValue();
            ArticleRecord record = code == null ? null : byCode.get(code.trim());
            if (record != null) index.put(i, record);
        }
        return index;
    }

    private ArticleStore store() {
        // The store is fetched from its factory on every call.
        return ArticleStore.Factory.getStore(this);
    }

    private boolean soldThisYear(ArticleRecord record) {
        // Loads the trimmed codes sold this year and checks whether the record's trimmed code is
        // among them.
        return OrderStore.Factory.getStore(this)
                .articleCodesSoldThisYear().contains(record.getCode().trim());
    }
}
