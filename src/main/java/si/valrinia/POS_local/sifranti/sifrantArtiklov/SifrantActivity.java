package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.CodeListAdapter;
import si.valrinia.POS_local.sifranti.CodeListSpec;

/** Shared frame for code-list screens.
 *
 * A subclass fills {@link #originals} and then calls {@link #finishInit()} to wire the
 * search and show the list.
 *
 * Typing searches the whole set through {@link #searchIndices(String)}, off the UI thread.
 */
public class SifrantActivity extends AppCompatActivity {

    // Debounce the query so each keystroke does not rebuild the list.
    private static final int SEARCH_SETTLE_MS = 200;

    /** The whole list being browsed; row 0 is the header. */
    public ArrayList<Row> originals;
    /** Row indices into {@link #originals}. {@code null} means {@link #searchResult} is the base list. */
    ArrayList<Integer> searchResultIndices;
    /** The current filtered set (= originals when no query). */
    protected ArrayList<Row> searchResult;

    protected CodeListAdapter adapter;
    EditText searchText;
    Button addButton;

    public OnSelectedCallback onItemSelected;

    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingSearch;
    // Bumped for every query; a search worth publishing must still match its snapshot.
    private volatile int searchGeneration;

    public void init(){
        setContentView(R.layout.activity_article);
    }

    /** Builds the adapter for the subclass's own spec and puts the list on screen.
     * Call only after {@link #originals} is populated.
     */
    protected void setupList(CodeListSpec spec, OnSelectedCallback onItemSelected) {
        // Row 0 of originals is the header and is handed to the adapter; an empty list throws
        // here.
        adapter = new CodeListAdapter(spec, originals.get(0), onItemSelected);

        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rv.setAdapter(adapter);

        LinearLayout llRecycler = findViewById(R.id.Items_table_buyers);
        // Clearing first makes a repeated setup replace the list instead of stacking a second one.
        llRecycler.removeAllViews();
        llRecycler.addView(rv);
    }

    /** Call once {@link #originals} is filled with the fetched data. */
    protected void finishInit(){
        // setupList must already have run, because loadSifrantAsync publishes to the adapter. The
        // busy dialog opened here is closed by that publish.
        parseGui();
        ApplicationStatusDisplayer.progressOpen(this, "Prosimo počakajte...", "Nalagam");
        searchResult = originals;
        loadSifrantAsync();
    }

    protected void enableAdd(Runnable addCallback){
        addButton = findViewById(R.id.btnArtikelAdd);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCallback.run();
            }
        });
    }

    /** Clears the query and shows the whole list again; safe to call from any thread. */
    protected void showWholeList() {
        runOnUiThread(() -> {
            // Bumping the generation makes a search still running drop its result instead of
            // covering the whole list. Clearing the field also fires the text watcher, which
            // schedules an empty search that shows the whole list again.
            searchGeneration++;
            if (searchText != null) searchText.setText("");
            searchResult = originals;
            searchResultIndices = null;
            loadSifrantAsync();
        });
    }

    /** Rebuild the filtered set after {@link #originals} changed while a search is active. */
    protected void reapplyQuery() {
        runOnUiThread(() -> {
            // The query is read on the UI thread, where the search field lives.
            String query = currentQuery();
            runSearch(query);
        });
    }

    /** Full-set match for the query; indices into {@link #originals}. The default matches nothing. */
    protected List<Integer> searchIndices(String query) {
        // Without an override, every non-empty query shows an empty list.
        return new ArrayList<>();
    }

    /**
     * Row indices whose search column holds one of {@code codes}, over the whole
     * {@link #originals} list (row 0 is the header).
     */
    protected List<Integer> indicesOfCodes(Set<String> codes, String columnName) {
        List<Integer> indices = new ArrayList<>();
        if(originals == null || originals.isEmpty()) return indices;

        // A negative index means the header has no such column, so nothing matches.
        int col = OrderListHelper.parseColumnIndex_StartsWith(originals.get(0), columnName);
        if(col < 0) return indices;

        for(int i = 1; i < originals.size(); i++){
            Row row = originals.get(i);
            // Rows shorter than the header are skipped rather than read out of range.
            if(col >= row.columns.size()) continue;
            String code = row.columns.get(col).getValue();
            // Values are trimmed before lookup, so codes must hold trimmed strings.
            if(code != null && codes.contains(code.trim())){
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Hand {@link #searchResult} with its row indices to the adapter and close the busy dialog.
     */
    protected void loadSifrantAsync() {
        ArrayList<Row> rows = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        // The base list still holds the header at 0, while a filtered set holds only data rows
        // with their indices beside them. For example, five base rows are published as rows 1 to 4
        // with indices [1, 2, 3, 4].
        if (searchResultIndices == null) {
            // Row 0 of the base list is the header; skip it.
            for (int i = 1; i < searchResult.size(); i++) {
                rows.add(searchResult.get(i));
                indices.add(i);
            }
        } else {
            rows.addAll(searchResult);
            indices.addAll(searchResultIndices);
        }
        publish(rows, indices);
    }

    /** Swap the set in on the UI thread and close the busy dialog, together. */
    private void publish(ArrayList<Row> rows, ArrayList<Integer> indices) {
        runOnUiThread(() -> {
            // Rows and dialog change in one UI step, so the dialog never closes before the new set
            // shows.
            adapter.setRows(rows, indices);
            ApplicationStatusDisplayer.progressClose();
        });
    }

    // Debounced typing search over the whole set. The match and the copy run off the UI
    // thread. The generation stops a stale result publishing over a newer query, so the
    // last keystroke always wins.
    private void onQueryChanged() {
        // Only the last edit within the settle time runs. Typing "abc" at 100 ms intervals runs a
        // single search 200 ms after the "c".
        if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
        // The query is captured when the search is scheduled, not when it runs.
        String query = currentQuery();
        pendingSearch = new Runnable() {
            @Override public void run() {
                runSearch(query);
            }
        };
        searchHandler.postDelayed(pendingSearch, SEARCH_SETTLE_MS);
    }

    private void runSearch(String query) {
        // Every caller runs on the UI thread, so increments do not race each other; volatile lets
        // the worker see newer values.
        final int generation = ++searchGeneration;
        // An empty query resets to the base list directly, with no thread.
        if (query.isEmpty()) {
            searchResult = originals;
            searchResultIndices = null;
            loadSifrantAsync();
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                // Build completely, publish once.
                ArrayList<Row> rows = new ArrayList<>();
                ArrayList<Integer> indices;
                try {
                    // One snapshot serves both the bounds check and the read, even if originals is
                    // replaced meanwhile.
                    ArrayList<Row> snapshot = originals;
                    // This runs off the UI thread, so overrides must not touch views.
                    indices = new ArrayList<>(searchIndices(query));
                    // Skip indices that fall outside the snapshot.
                    for (Integer index : indices) {
                        if (index != null && index >= 0 && index < snapshot.size()) {
                            rows.add(snapshot.get(index));
                        }
                    }
                } catch (Exception e) {
                    // On any failure the result is dropped and the previous list stays.
                    return;
                }
                runOnUiThread(() -> {
                    if (generation != searchGeneration) return;
                    searchResultIndices = indices;
                    searchResult = rows;
                    publish(rows, indices);
                });
            }
        }).start();
    }

    protected void backgroundRefresh(ProvisionedItem tableSpec, String sifrantCode, String sifrantName, Runnable onRefreshFinished){
        // Only imported lists are refreshed
        if (!Provisioning.imports(tableSpec)) return;

        // On success onRefreshFinished runs on this worker thread, so it must move to the UI
        // thread itself. It is not called when there is no accessor or the fetch throws.
        Thread thread = new Thread(() -> {
            try {
                IDataAccessor dataAccess = DataAccessorSingleton.getInstance();
                if (dataAccess != null) {
                    EntryActivity.fetchAndStoreSifrant.fetchSifrantAndStoreToPersistentStorage(dataAccess, sifrantCode, sifrantName);
                    onRefreshFinished.run();
                }
            } catch (Exception e) {}
        });
        thread.start();
    }

    // The trimmed search query, or "" when there is no search field.
    private String currentQuery() {
        if (searchText == null) return "";
        return searchText.getText().toString().trim();
    }

    // Set the listeners
    private void parseGui() {
        searchText = findViewById(R.id.etArtikelSearch);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                onQueryChanged();
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Dismiss the keyboard; results are already shown as the user types.
                hideKeyboard();
                // Returning true consumes the action, so the default editor action does not run.
                return true;
            }
        });

        LinearLayout sifrantBackButton = findViewById(R.id.sifrantBackButton);
        sifrantBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && searchText != null) {
            inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }
}
