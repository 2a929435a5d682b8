/*
 * Shows the documents of the type chosen by the EXTRA_IS_DOBAVNICA extra for one year, loading
 * them from the order store page by page as the list scrolls. The fields items, pagesLoaded and
 * everythingLoaded together record what is shown. loadNextPage, reload, showYear and onSelectAll
 * update them on the UI thread, and onResume reloads the pages already seen so status changes show
 * up. The bulk actions (export all, export selected, fiscalize all) first gather their documents,
 * on a background thread behind a progress dialog where several pages are read. They ask for
 * confirmation on the UI thread, run the operations one document at a time on a new thread, then
 * reload the list and report the result.
 */
package si.valrinia.POS_local.export.cumulative;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.ExportOrderOperation;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

/**
 * Seznam vseh računov ali dobavnic izbranega leta, ki se nalaga po straneh.
 */
public class VsiRacuniActivity extends AppCompatActivity {
    /**
     * A page that returns fewer rows than this is taken as the last one by every loop in this
     * class.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Distance from the end at which the next page is fetched: with 30 rows loaded, scrolling down
     * past position 22 loads page 2.
     */
    private static final int LOAD_AHEAD_ROWS = 8;

    /**
     * MENU_EXPORT only identifies the submenu; the click listener has no case for it, so it falls
     * to the default branch.
     */
    private static final int MENU_EXPORT = 1;
    private static final int MENU_EXPORT_ALL = 2;
    private static final int MENU_EXPORT_SELECTED = 3;
    private static final int MENU_SELECT_ALL = 4;
    private static final int MENU_CLEAR_SELECTION = 5;
    private static final int MENU_FISCALIZE_ALL = 6;

    public static final String EXTRA_IS_DOBAVNICA = "EXTRA_IS_DOBAVNICA";

    /**
     * The one list handed to the adapter; it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<OrderViewModel> items = new ArrayList<>();
    private DocumentListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView list;

    boolean isDobavnica = false;
    /**
     * Count of non-empty pages held in items; the next page to fetch is pagesLoaded + 1.
     */
    private int pagesLoaded = 0;
    /**
     * Set once a short or empty page has been seen, which stops further calls to loadNextPage.
     */
    private boolean everythingLoaded = false;
    /**
     * Starts at the current calendar year and changes only through showYear.
     */
    private int year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent extras = getIntent();
        isDobavnica = extras.getBooleanExtra(EXTRA_IS_DOBAVNICA, false);
        year = Calendar.getInstance().get(Calendar.YEAR);
        setContentView(R.layout.activity_vsi_racuni);
        ((TextView) findViewById(R.id.tvListTitle)).setText(
                isDobavnica ? "Pregled dobavnic" : "Pregled računov");

        findViewById(R.id.exportBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setupMenu();
        setupYearPicker();
        // No rows are fetched here: onResume runs next, and its reload fetches page 1 because
        // pagesLoaded is still 0.
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void setupList() {
        // Rows get checkboxes only when data is not kept on the device, the same condition under
        // which showMenu offers export and selection.
        adapter = new DocumentListAdapter(!Provisioning.keepsDataOnDevice(),
                new DocumentListAdapter.OnDocumentSelected() {
                    @Override
                    public void onDocument(OrderViewModel document) {
                        openDocument(document);
                    }
                });
        layoutManager = new LinearLayoutManager(this);
        list = new RecyclerView(this);
        list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls trigger loading, and once everythingLoaded is set each
                // extra call returns at once.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= items.size() - LOAD_AHEAD_ROWS) {
                    loadNextPage();
                }
            }
        });

        LinearLayout container = findViewById(R.id.listContainer);
        // Clears the container first so that a second call does not stack two lists.
        container.removeAllViews();
        container.addView(list);
    }

    // Izbira leta je prikazana le, če sta na voljo vsaj dve leti.
    private void setupYearPicker() {
        final TextView picker = findViewById(R.id.tvYear);
        final List<Integer> years = selectableYears();
        if (years.size() < 2) {
            picker.setVisibility(View.GONE);
            return;
        }

        picker.setVisibility(View.VISIBLE);
        picker.setText(year + " ▾");
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item ids are indexes into years, which was captured when the picker was set up,
                // so the chosen id maps straight back to a year.
                PopupMenu popup = new PopupMenu(VsiRacuniActivity.this, picker);
                for (int i = 0; i < years.size(); i++) {
                    popup.getMenu().add(0, i, i, String.valueOf(years.get(i)));
                }
                popup.setOnMenuItemClickListener(item -> {
                    showYear(years.get(item.getItemId()));
                    // Reads the field after showYear, so the label shows the year actually in
                    // effect.
                    picker.setText(VsiRacuniActivity.this.year + " ▾");
                    return true;
                });
                popup.show();
            }
        });
    }

    // Poslovna leta iz shrambe; tekoče leto je vedno na voljo.
    private List<Integer> selectableYears() {
        List<Integer> registeredYears = store().getBusinessYears();
        Integer currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // The current year is added at the front when the store does not list it, so a year with
        // no documents can still be chosen.
        if (!registeredYears.contains(currentYear)) registeredYears.add(0, currentYear);
        return registeredYears;
    }

    private void showYear(int newYear) {
        // Choosing the year already shown does nothing; any other year resets the paging state and
        // starts again from page 1.
        if (newYear == year) return;
        year = newYear;
        pagesLoaded = 0;
        everythingLoaded = false;
        items.clear();
        // The emptied list goes to the adapter before loading, so old rows disappear even when the
        // new year returns nothing.
        adapter.setItems(items);
        loadNextPage();
        list.scrollToPosition(0);
    }

    private void setupMenu() {
        final ImageButton menu = findViewById(R.id.button_menu);
        // With data kept on the device, the export and selection items are left out, and
        // fiscalization is offered only when isDobavnica is false, so this menu would be empty.
        if (Provisioning.keepsDataOnDevice() && isDobavnica) {
            menu.setVisibility(View.GONE);
            return;
        }
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(menu);
            }
        });
    }

    private void showMenu(final View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        if (!Provisioning.keepsDataOnDevice()) {
            SubMenu exportMenu = popup.getMenu().addSubMenu(Menu.NONE, MENU_EXPORT, 0, "Izvozi");
            exportMenu.add(Menu.NONE, MENU_EXPORT_ALL, 0, "Izvozi vse");
            exportMenu.add(Menu.NONE, MENU_EXPORT_SELECTED, 1, "Izvozi izbrano");
            // Exactly one of the two selection items is shown, depending on whether anything is
            // selected now.
            if (adapter.hasSelection())
                popup.getMenu().add(Menu.NONE, MENU_CLEAR_SELECTION, 1, "Počisti izbiro");
            else {
                popup.getMenu().add(Menu.NONE, MENU_SELECT_ALL, 1, "Izberi vse");
            }
        }

        if (!isDobavnica)
            popup.getMenu().add(Menu.NONE, MENU_FISCALIZE_ALL, 2, "Fiskaliziraj vse");

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case MENU_EXPORT_ALL: onExportAll(); return true;
                case MENU_EXPORT_SELECTED: onExportSelected(); return true;
                case MENU_SELECT_ALL: onSelectAll(); return true;
                case MENU_FISCALIZE_ALL: onFiscallizeAll(); return true;
                case MENU_CLEAR_SELECTION: adapter.clearSelection(); return true;
                default: return false;
            }
        });
        popup.show();
    }

    private void openDocument(OrderViewModel document) {
        // A document without an id cannot be previewed, so the tap is ignored.
        if (document.getId() == null) return;

        Intent intent = new Intent(this, DocumentPreviewActivity.class);
        intent.putExtra("EXTRA_ORDER_ID", document.getId().intValue());
        startActivity(intent);
    }

    private OrderStore store() {
        return OrderStore.Factory.getStore(getApplicationContext());
    }

    private String documentType() {
        return isDobavnica ? "dobavnica" : "racun";
    }

    // Ena stran dokumentov izbranega leta.
    private List<OrderViewModel> page(int page) {
        // Callers number pages from 1, and the year and document type are read from the fields at
        // call time.
        return store().getOrders(page, PAGE_SIZE, documentType(), year);
    }

    private void loadNextPage() {
        if (everythingLoaded) return;
        // With pagesLoaded 0 this asks for page 1.
        List<OrderViewModel> fetched = page(pagesLoaded + 1);

        // An empty page marks the end without counting it, so pagesLoaded stays the number of
        // pages that have rows.
        if (fetched.isEmpty()) {
            everythingLoaded = true;
            return;
        }
        pagesLoaded++;
        // With PAGE_SIZE 30, a page of 12 rows is kept and also ends loading; a full page of 30
        // leaves loading open.
        if (fetched.size() < PAGE_SIZE) everythingLoaded = true; // zadnja stran
        items.addAll(fetched);
        adapter.setItems(items);
    }

    // Ponovno naloži že prikazane strani in ohrani položaj seznama.
    private void reload() {
        // The scroll position is saved before the rows are replaced and restored afterwards, so
        // the user stays where they were.
        Parcelable listState = layoutManager.onSaveInstanceState();
        // At least one page, so the first call after onCreate loads page 1.
        int pagesToLoad = Math.max(pagesLoaded, 1);

        List<OrderViewModel> reloaded = new ArrayList<>();
        int lastPageLoaded = 0;
        everythingLoaded = false;
        for (int page = 1; page <= pagesToLoad; page++) {
            List<OrderViewModel> pageItems = page(page);
            reloaded.addAll(pageItems);
            if (!pageItems.isEmpty()) lastPageLoaded = page;
            // For example, 3 pages were shown and page 2 now returns 12 rows: the loop stops
            // there, pagesLoaded becomes 2 and loading is marked complete.
            if (pageItems.size() < PAGE_SIZE) {
                everythingLoaded = true;
                break;
            }
        }
        // If page 1 comes back empty, this is 0 and everythingLoaded is true, so the list shows
        // nothing and asks for nothing more.
        pagesLoaded = lastPageLoaded;
        items.clear();
        items.addAll(reloaded);
        adapter.setItems(items);
        layoutManager.onRestoreInstanceState(listState);
    }

    //nacitaj vse strani
    private void onExportAll() {
        // Reads every page of the year in a background thread, independent of what the list has
        // loaded, and counts the documents already exported so the confirmation can mention them.
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Prosimo počakajte...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<OrderViewModel> all = new ArrayList<>();
                int alreadyExported = 0;
                int page = 1;
                while (true) {
                    List<OrderViewModel> pageItems = page(page);
                    for (OrderViewModel doc : pageItems) {
                        all.add(doc);
                        if (doc.getExported()) alreadyExported++;
                    }
                    // A full last page causes one more query, which returns empty and ends the
                    // loop: 60 documents read pages 1 to 3.
                    if (pageItems.size() < PAGE_SIZE) break;
                    page++;
                }
                // The progress dialog is closed before the result dialog is posted to the UI
                // thread.
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);

                final int finalAlreadyExported = alreadyExported;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (all.isEmpty()) {
                            Utility.showWarningDialog(VsiRacuniActivity.this,
                                    "V letu " + year + " ni dokumentov za izvoz.");
                            return;
                        }
                        String message = "Izvozim vse dokumente leta " + year + " (" + all.size() + ")?";
                        if (finalAlreadyExported > 0)
                            message += "\n\n" + finalAlreadyExported
                                    + " od njih je že izvoženih - v Birokratu bodo prepisani.";

                        new AlertDialog.Builder(VsiRacuniActivity.this).setTitle("Izvoz")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes,
                                        (dialog, which) -> exportAll(all))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    }
                });
            }
        }).start();
    }

    private void onExportSelected() {
        // Runs on the UI thread with no store query; only rows the adapter holds as selected are
        // exported.
        List<OrderViewModel> selected = adapter.getSelected();
        if (selected.isEmpty()) {
            Toast.makeText(this, "Ni izbranih dokumentov.", Toast.LENGTH_LONG).show();
            return;
        }

        int alreadyExported = 0;
        for (OrderViewModel doc : selected) if (doc.getExported()) alreadyExported++;
        String message = "Izvozim " + selected.size() + " izbranih dokumentov?";
        if (alreadyExported > 0)
            message += "\n\n" + alreadyExported
                    + " od njih je že izvoženih - v Birokratu bodo prepisani.";

        new AlertDialog.Builder(this).setTitle("Izvoz").setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> exportAll(selected))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    // Pred izbiro v ozadju naloži še preostale strani izbranega leta.
    private void onSelectAll() {
        // The year and paging state are copied before the thread starts, because the fields are
        // changed only on the UI thread.
        final int requestedYear = year;
        final int fromPage = pagesLoaded + 1;
        final boolean alreadyComplete = everythingLoaded;

        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Prosimo počakajte...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<OrderViewModel> newRows = new ArrayList<>();
                int newPagesLoaded = 0;
                // If everything is already loaded nothing is fetched, but all rows are still
                // selected below.
                if (!alreadyComplete) {
                    int page = fromPage;
                    while (true) {
                        List<OrderViewModel> pageItems = page(page);
                        newRows.addAll(pageItems);
                        // Counts only pages with rows, in step with pagesLoaded: with 2 pages
                        // loaded and 75 documents, page 3 brings 15 rows and pagesLoaded becomes
                        // 3.
                        if (!pageItems.isEmpty()) newPagesLoaded++;
                        if (pageItems.size() < PAGE_SIZE) break;
                        page++;
                    }
                }
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);

                final List<OrderViewModel> finalNewRows = newRows;
                final int finalNewPagesLoaded = newPagesLoaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestedYear != year) return; // medtem je bilo izbrano drugo leto
                        items.addAll(finalNewRows);
                        pagesLoaded += finalNewPagesLoaded;
                        everythingLoaded = true;
                        adapter.setItems(items);
                        // The rows are handed to the adapter first so that selectAll covers the
                        // newly added ones.
                        adapter.selectAll();
                        Toast.makeText(VsiRacuniActivity.this,
                                "Izbranih dokumentov: " + adapter.getSelected().size(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    // Izvozi dokumente enega za drugim in zbere napake.
    private void exportAll(final List<OrderViewModel> documents) {
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Izvažam...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collected per document, so one failure does not stop the rest from being
                // exported.
                List<String> errors = new ArrayList<>();
                for (OrderViewModel doc : documents) {
                    try {
                        // The error callback throws, so an error reported through it while Execute
                        // runs on this thread ends in the catch below and is recorded for that
                        // document.
                        new ExportOrderOperation(VsiRacuniActivity.this, true,
                                error -> {
                                    throw new RuntimeException(
                                            "Izvazanje ni uspelo! Ali imate vklopljen internet?"
                                                    + error.getMessage());
                                }, null)
                                .Execute(new HashMap<>(), doc);
                    } catch (Exception error) {
                        // Each entry keeps the message together with the full stack trace.
                        errors.add(error.getMessage() + "\n" + Log.getStackTraceString(error));
                    }
                }
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The selection is cleared before the reload, and the reload refreshes the
                        // export state of the loaded rows before the summary dialog shows.
                        adapter.clearSelection();
                        reload(); // osveži status izvoza naloženih dokumentov
                        reportExport(errors);
                    }
                });
            }
        }).start();
    }

    private void reportExport(List<String> errors) {
        if (errors.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Izvoz")
                    .setMessage("Izvoz je uspel.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        StringBuilder summary = new StringBuilder();
        // The errors are joined with a blank line between them into one dialog message.
        for (String error : errors) summary.append(error).append("\n\n");
        new AlertDialog.Builder(this).setTitle("Napake pri izvozu")
                .setMessage(summary.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Zbere vse nefiskalizirane račune izbranega leta, razen testnih.
    private void onFiscallizeAll() {
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Prosimo počakajte...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<OrderViewModel> unfiscalized = new ArrayList<>();
                int page = 1;
                while (true) {
                    List<OrderViewModel> pageItems = page(page);
                    // A document counts as not fiscalized when its EOR is null or empty.
                    for (OrderViewModel doc : pageItems)
                        if ((doc.getEor() == null || doc.getEor().equals(""))
                                && !TestIssuing.isTestRacun(doc))
                            unfiscalized.add(doc);
                    if (pageItems.size() < PAGE_SIZE) break;
                    page++;
                }
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (unfiscalized.isEmpty()) {
                            Utility.showWarningDialog(VsiRacuniActivity.this,
                                    "Ni računov za fiskalizacijo - vsi so že fiskalizirani.");
                            return;
                        }
                        new AlertDialog.Builder(VsiRacuniActivity.this).setTitle("Fiskalizacija")
                                .setMessage("Fiskaliziram " + unfiscalized.size() + " računov?")
                                .setPositiveButton(android.R.string.yes,
                                        (dialog, which) -> fiscallizeAll(unfiscalized))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    }
                });
            }
        }).start();
    }

    private void fiscallizeAll(final List<OrderViewModel> documents) {
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Fiskaliziram...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int failures = 0;
                for (OrderViewModel doc : documents) {
                    // brez lokalne hrambe podatkov se po fiskalizaciji dokument še izvozi
                    ExportOrderOperation nextOperation = Provisioning.keepsDataOnDevice() ? null
                            : new ExportOrderOperation(VsiRacuniActivity.this, true,
                            error -> {
                            }, null);
                    // The export step's error callback does nothing, so failures only counts
                    // exceptions that escape FiscallizeOperation.Execute; a new export operation
                    // is built for each document.
                    try {
                        new FiscallizeOperation(VsiRacuniActivity.this, true, nextOperation)
                                .Execute(new HashMap<>(), doc);
                    } catch (Exception ignored) {
                        failures++;
                    }
                }
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);

                final int finalFailures = failures;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads first, so the rows show their new state behind the result
                        // dialog.
                        reload();
                        new AlertDialog.Builder(VsiRacuniActivity.this).setTitle("Pozor")
                                .setMessage(finalFailures == 0
                                        ? "Preostali računi so bili uspešno fiskalizirani."
                                        : "Fiskalizacija nekaterih računov ni uspela.")
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
            }
        }).start();
    }
}
