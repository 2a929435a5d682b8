/*
 * Builds the search screen: a header, a single-line query field and a list of hits. Every text
 * change reruns search, which scans the loaded article rows against the header row. A row matches
 * when the lowercased query occurs in its code, name and barcode joined by spaces. search fills
 * two parallel lists, the codes field and the adapter's display names, so a tapped position
 * selects the same article in both. picked then adds the article and, only if that succeeded,
 * either moves to Seznam or asks for the quantity.
 */
package si.valrinia.POS_local.till.screens;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillCatalogue;
import si.valrinia.POS_local.till.TillFragment;
import si.valrinia.POS_local.till.TillHeader;
import si.valrinia.POS_local.till.TillScreen;
import si.valrinia.POS_local.till.TillSettings;

/**
 * Article search by name, code or barcode. A tap adds the article; then, per the till settings,
 * the till moves to Seznam or asks for the quantity.
 */
public class IskanjeFragment extends TillFragment {

    /** At most this many hits are listed. */
    private static final int MAX_HITS = 100;

    private TillHeader header;
    private EditText query;
    private ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter's entries and in the same order; both are rebuilt together in
     * search.
     */
    private final List<String> codes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        header = new TillHeader(context, this, "Iskanje");
        root.addView(header);
        query = new EditText(context);
        query.setHint("Naziv, šifra ali barkoda");
        query.setSingleLine(true);
        query.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { search(); }
        });
        root.addView(query);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // The position indexes both codes and the adapter, which holds only as long as search
        // rebuilds them together.
        list.setOnItemClickListener((p, v, position, id) -> picked(codes.get(position), adapter.getItem(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Fills the list at once; with an empty query every article that has a code matches, up to
        // MAX_HITS.
        search();
        return root;
    }

    @Override
    public void onTillDataChanged() {
        // Only the header is refreshed; the hit list is rebuilt only when the query changes.
        if (header != null) header.refresh();
    }

    private void picked(String code, String name) {
        // When addArticle reports failure, neither the screen switch nor the quantity dialog
        // happens.
        if (!addArticle(code)) return;
        // Switching to Seznam takes precedence; the quantity dialog appears only when that setting
        // is off.
        if (TillSettings.switchToSeznamAfterAdd()) {
            till().showScreen(TillScreen.SEZNAM);
        } else if (TillSettings.askQuantityAfterAdd()) {
            askQuantity(code, name);
        }
    }

    /** Lists the articles whose name, code or barcode contains the query. */
    private void search() {
        // Both the query and the searched text are lowercased with Locale.ROOT, so matching
        // ignores case the same way on any device locale.
        String q = query.getText().toString().trim().toLowerCase(Locale.ROOT);
        codes.clear();
        List<String> names = new ArrayList<>();
        Row head = GGlobals.sifrantArtiklovHeaderRow;
        List<Row> articles = EntryActivity.fetchAndStoreSifrant == null
                ? null : EntryActivity.fetchAndStoreSifrant.sifrantArtiklovDataRows;
        // Without loaded rows or a header row, the list ends up empty.
        if (articles != null && head != null) {
            for (Row article : articles) {
                // The check runs before a hit is added, so at most MAX_HITS are listed.
                if (codes.size() >= MAX_HITS) break;
                // The data rows still hold the header row first.
                if (article == head) continue;
                String code = value(article, head, "Šifra artikla").trim();
                String name = TillCatalogue.nameOf(article);
                String text = (code + " " + name + " " + value(article, head, "Barkoda")).toLowerCase(Locale.ROOT);
                // Rows with an empty code are skipped even when their name or barcode matches.
                if (code.isEmpty() || !text.contains(q)) continue;
                codes.add(code);
                // Shown as name, two spaces, then the code in brackets; this string later becomes
                // the quantity dialog's title.
                names.add(name + "  (" + code + ")");
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }

    /**
     * Looks a cell up by column caption; a null result or any exception gives an empty string, so
     * a missing column adds nothing to the match.
     */
    private static String value(Row row, Row head, String caption) {
        try {
            String v = OrderListHelper.GetValue_ByColumnName(row, head, caption);
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }
}
