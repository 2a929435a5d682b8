/*
 * Shows the tiles of one touchscreen category and lets the user reorder, show or hide, move,
 * remove and add them. Every change goes through TouchscreenSifrantEditor. After changes that add,
 * move or remove a tile, reload re-reads the category's tile list and redraws the RecyclerView.
 * The category comes from an intent extra, and the activity closes at once if no category matches
 * it. Drag steps reorder the editor's list live, and the new order is committed when the dragged
 * row is released.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.sifranti.SifrantHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class UrediArtikleActivity extends AppCompatActivity {

    /**
     * Intent extra key for the id of the category to edit; onCreate resolves it with
     * TouchscreenSifrantEditor.categoryById.
     */
    public static final String EXTRA_CATEGORY_ID = "TOUCHSCREEN_SIFRANT_CATEGORY_ID";

    private SifrantCategory category;
    /**
     * The list returned by category.getTiles(), replaced on every reload; adapter positions index
     * straight into it, and it stays null until the first reload.
     */
    private List<SifrantTile> tiles;

    private TileAdapter adapter;
    /**
     * Kept as a field so each row's handle listener can start a drag on this helper.
     */
    private ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uredi_artikle);

        String categoryId = getIntent().getStringExtra(EXTRA_CATEGORY_ID);
        category = TouchscreenSifrantEditor.categoryById(categoryId);
        // Leaving before any view setup lets every later method use category without a null check.
        if (category == null) { finish(); return; }

        ((TextView) findViewById(R.id.artikliTitle)).setText(
            category.getName().trim().isEmpty() ? "(brez imena)" : category.getName());

        RecyclerView list = findViewById(R.id.listViewArtikli);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TileAdapter();
        list.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(list);

        findViewById(R.id.btn_dodaj_artikel).setOnClickListener(v -> pickArticle());
        findViewById(R.id.btn_nazaj_artikli).setOnClickListener(v -> finish());

        // Runs after the adapter is attached, so the first tile list is drawn straight away.
        reload();
    }

    /**
     * Redraws the whole list rather than single rows; callers use it after add, move and delete,
     * while hide toggles and drags update the editor without it.
     */
    private void reload() {
        tiles = category.getTiles();
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches the views of one row so binding does not repeat findViewById; the switch named active
     * reflects the tile's hidden flag inverted.
     */
    private class TileHolder extends RecyclerView.ViewHolder {
        final ImageView handle;
        final TextView label;
        final TextView code;
        final SwitchCompat active;
        final Button move;
        final Button delete;

        TileHolder(@NonNull View itemView) {
            super(itemView);
            handle = itemView.findViewById(R.id.iv_artikel_rocaj);
            label = itemView.findViewById(R.id.tv_artikel_naziv);
            code = itemView.findViewById(R.id.tv_artikel_koda);
            active = itemView.findViewById(R.id.cb_artikel_aktiven);
            move = itemView.findViewById(R.id.btn_artikel_premakni);
            delete = itemView.findViewById(R.id.btn_artikel_izbrisi);
        }
    }

    private class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        @NonNull
        @Override
        public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_artikel_ploscica, parent, false);
            return new TileHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull TileHolder holder, int position) {
            SifrantTile tile = tiles.get(position);
            holder.label.setText(tile.getLabel());
            holder.code.setText(
                tile.isMissing() ? tile.getCode() + " - ni v šifrantu artiklov" : tile.getCode());
            // A tile whose code is missing from the article register gets a note and red text; any
            // other tile shows its plain code in grey.
            holder.code.setTextColor(Color.parseColor(tile.isMissing() ? "#CC0000" : "#6B7280"));

            // A recycled holder still carries the previous tile's listener, so it is removed
            // first; otherwise setChecked would fire it and write a hidden state into the editor
            // while binding.
            holder.active.setOnCheckedChangeListener(null);
            // Checked means visible, so turning the switch off calls setTileHidden with true.
            holder.active.setChecked(!tile.isHidden());
            holder.active.setOnCheckedChangeListener((b, isChecked) ->
                withTile(holder, t -> TouchscreenSifrantEditor.setTileHidden(t, !isChecked)));

            holder.move.setOnClickListener(v -> withTile(holder, t -> showMoveDialog(t)));
            holder.delete.setOnClickListener(v -> withTile(holder, t -> showDeleteConfirmation(t)));

            // Drag starts only from the handle.
            holder.handle.setOnTouchListener((v, event) -> {
                // Consuming ACTION_DOWN starts the drag as soon as the handle is touched; other
                // events return false and pass through.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                    return true;
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            // Guards the short window before reload has set tiles.
            return tiles == null ? 0 : tiles.size();
        }
    }

    /**
     * Callback that receives the tile found at click time by withTile.
     */
    private interface TileAction { void run(SifrantTile tile); }

    /**
     * Resolves the tile behind a list position at click time rather than
     * capturing it at bind time.
     */
    private void withTile(TileHolder holder, TileAction action) {
        int position = holder.getAdapterPosition();
        // NO_POSITION appears while a row is being removed or laid out, and the size check covers
        // a list that has shrunk since binding; either way the click is dropped.
        if (position == RecyclerView.NO_POSITION || position >= tiles.size()) return;
        action.run(tiles.get(position));
    }

    private class DragCallback extends ItemTouchHelper.SimpleCallback {
        DragCallback() {
            // Rows drag only up and down, and swipe flags are 0, so onSwiped never runs for a
            // gesture.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv,
                              @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            // Refusing the step when either holder has no position keeps the editor and adapter
            // from going out of step.
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false;
            // Reorder in the editor on every step; the order is committed when the drag ends.
            TouchscreenSifrantEditor.reorderTile(category, from, to);
            // Moving the one row, not refreshing everything, keeps the dragged holder bound so the
            // drag can go on.
            adapter.notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {}

        /**
         * Long press is off, so the handle's touch listener is the only way to start a drag.
         */
        @Override
        public boolean isLongPressDragEnabled() { return false; }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(rv, viewHolder);
            // Called once the drag or settle animation ends, so the order is written once per
            // release, not once per step.
            TouchscreenSifrantEditor.commitOrder();
        }
    }

    private void showMoveDialog(SifrantTile tile) {
        // The current category is skipped by reference; the labels array holds one extra slot at
        // the end for creating a new category. For example, three categories give two targets and
        // three labels, and which == 2 opens the name prompt.
        List<SifrantCategory> targets = new ArrayList<>();
        for (SifrantCategory c : TouchscreenSifrantEditor.layout().getCategories()) {
            if (c != category) targets.add(c);
        }
        String[] labels = new String[targets.size() + 1];
        for (int i = 0; i < targets.size(); i++) {
            String name = targets.get(i).getName();
            labels[i] = name.trim().isEmpty() ? "(brez imena)" : name;
        }
        labels[targets.size()] = "+ Nova kategorija…";

        new AlertDialog.Builder(this)
            .setTitle("Premakni v kategorijo")
            .setItems(labels, (dialog, which) -> {
                // The last index is the new-category entry, not a target, so it must be handled
                // before targets.get(which).
                if (which == targets.size()) {
                    promptForNewCategory(tile);
                    return;
                }
                TouchscreenSifrantEditor.moveTileToCategory(category, tile, targets.get(which));
                reload();
            })
            .show();
    }

    private void promptForNewCategory(SifrantTile tile) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
            .setTitle("Nova kategorija")
            .setView(input)
            .setNegativeButton("Prekliči", (d, w) -> d.dismiss())
            .setPositiveButton("V redu", (d, w) -> {
                String name = input.getText().toString().trim();
                // A blank or whitespace name closes the dialog with no category created and the
                // tile left in place.
                if (name.isEmpty()) return;
                // The category must exist before the tile can be moved into it.
                SifrantCategory created = TouchscreenSifrantEditor.addCategory(name);
                TouchscreenSifrantEditor.moveTileToCategory(category, tile, created);
                reload();
            })
            .show();
    }

    private void showDeleteConfirmation(SifrantTile tile) {
        new AlertDialog.Builder(this)
            .setTitle("Odstrani z zaslona")
            .setMessage("Ali res želite odstraniti \"" + tile.getLabel()
                + "\" s tega zaslona?\n\nArtikel ostane v šifrantu. Ponovni uvoz ga ne bo vrnil.")
            .setNegativeButton("Prekliči", (d, w) -> d.dismiss())
            .setPositiveButton("Odstrani", (d, w) -> {
                // Only the tile leaves this screen; the dialog text tells the user the article
                // itself stays in the register.
                TouchscreenSifrantEditor.deleteTile(category, tile);
                reload();
            })
            .show();
    }

    private void pickArticle() {
        // Adding needs the loaded article register, because the picker's result is read as a row
        // index into it.
        if (EntryActivity.fetchAndStoreSifrant == null
                || EntryActivity.fetchAndStoreSifrant.sifrantArtiklov == null) {
            Toast.makeText(this, "Šifrant artiklov ni naložen. Uvozite podatke.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, ArticleActivity.class);
        // The same constant is checked in onActivityResult to recognise this request.
        startActivityForResult(intent, ArticleActivity.EXTRA_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 1 with a non-null intent counts as a choice; cancels and other requests
        // are ignored.
        if (requestCode != ArticleActivity.EXTRA_RESULT_CODE
            || resultCode != 1 || intent == null) return;

        // A missing extra defaults to 0, which the next check treats as no choice; for example,
        // chose = 3 later reads rows.get(2).
        int chose = intent.getIntExtra(ArticleActivity.EXTRA_CHOSE_ARTICLE, 0);
        if (chose <= 0) return;

        try {
            // The extra is a 1-based row index into the article register.
            Row row = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.get(chose - 1);
            // Fields are read by column header name through the global header row, so the order of
            // the register's columns does not matter.
            SifrantHelper h = new SifrantHelper(GGlobals.sifrantArtiklovHeaderRow);
            String code = h.GetValue(row, "Šifra artikla").trim();
            String label = h.GetValue(row, "Naziv").trim();
            if (code.isEmpty()) {
                Toast.makeText(this, "Artikel nima šifre.", Toast.LENGTH_SHORT).show();
                return;
            }
            // A blank name falls back to the code, so a tile always has a non-empty label.
            TouchscreenSifrantEditor.addTile(category, code, label.isEmpty() ? code : label);
            reload();
        } catch (Exception e) {
            Toast.makeText(this, "Artikla ni bilo mogoče dodati: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
