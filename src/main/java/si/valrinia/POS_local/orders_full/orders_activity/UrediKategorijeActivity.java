/*
 * Shows the categories of a touchscreen layout as a draggable list and sends each row action
 * (open, edit, delete, reorder) to static TouchscreenSifrantEditor methods, then calls reload to
 * read the list again. The categories field holds the list from
 * TouchscreenSifrantEditor.layout().getCategories() and is shared by the adapter, the drag
 * callback and withCategory. A switch chooses between a device-only layout and the shared one.
 * bindOwnLayout sets the switch from OwnTouchscreenLayout.isOn(), and bindingSwitch keeps these
 * programmatic changes from opening dialogs. Going back to the shared layout runs publishOwn or
 * adoptShared on a worker thread and handles the Outcome on the UI thread.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ColorSwatchGrid;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;
import si.valrinia.POS_local.common.touchscreen_sifrant.OwnTouchscreenLayout;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;

/**
 * Kategorije touchscreen sifranta: razvrstite jih, skrijete, dodate, izbrisete
 * in jim zamenjate barvo. Tu se drzi samo stran s seznamom - urejanje artiklov
 * kategorije je na {@link UrediArtikleActivity}.
 */
public class UrediKategorijeActivity extends AppCompatActivity {

    /**
     * Renders rows straight from the categories field, so it must be notified after every
     * reassignment of that field.
     */
    private CategoryAdapter adapter;
    /**
     * Stays null until the first reload in onResume, and getItemCount returns 0 until then.
     * Adapter positions index directly into this list.
     */
    private List<SifrantCategory> categories;
    /**
     * Used by each row's handle to start a drag by hand, because long-press dragging is turned off
     * in DragCallback.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Visible only while missingTileCount() is above zero, and its label carries that count.
     */
    private Button btnOdstraniManjkajoce;

    // Vklopljeno stikalo pomeni, da naprava ne sledi vec skupni postavitvi.
    private SwitchCompat swLastnaPostavitev;
    /**
     * Its text is rewritten by bindOwnLayout to match the current switch state.
     */
    private TextView tvLastnaPostavitevOpis;
    // Med programskim nastavljanjem stikala se poslusalec ne odzove.
    private boolean bindingSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The checked-change listener is registered before bindOwnLayout runs. Without the
        // bindingSwitch guard, restoring a checked state on start would open the turn-on dialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uredi_kategorije);

        RecyclerView rv = findViewById(R.id.listViewKategorije);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CategoryAdapter();
        rv.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(rv);

        ScreenHeader.bind(this, "Uredi kategorije");
        ScreenHeader.withAdd(this, this::showAddDialog);

        btnOdstraniManjkajoce = findViewById(R.id.btn_odstrani_manjkajoce);
        btnOdstraniManjkajoce.setOnClickListener(v -> showRemoveMissingConfirmation());

        findViewById(R.id.btn_ponastavi_kategorije).setOnClickListener(v -> showResetConfirmation());

        swLastnaPostavitev = findViewById(R.id.sw_lastna_postavitev);
        tvLastnaPostavitevOpis = findViewById(R.id.tv_lastna_postavitev_opis);
        // Only the container is hidden here. The switch is still bound and keeps its listener.
        if (Provisioning.keepsDataOnDevice()) {
            // Podatki ostajajo na napravi, skupne postavitve ni.
            findViewById(R.id.ll_lastna_postavitev).setVisibility(View.GONE);
        }
        swLastnaPostavitev.setOnCheckedChangeListener((button, checked) -> {
            if (bindingSwitch) return;
            onOwnLayoutToggled(checked);
        });
        bindOwnLayout();
    }

    @Override
    protected void onResume() {
        // Reloading on every resume picks up changes made on UrediArtikleActivity when the user
        // returns from it.
        super.onResume();
        reload();
    }

    private void reload() {
        // Fetches the list reference again each time, so the adapter always reads the editor's
        // current list and no older copy.
        categories = TouchscreenSifrantEditor.layout().getCategories();
        adapter.notifyDataSetChanged();

        // For example, with 3 missing tiles the button reads "Odstrani 3 artiklov, ki niso v
        // šifrantu". With 0 the button is removed from the layout.
        int missing = TouchscreenSifrantEditor.missingTileCount();
        if (missing > 0) {
            btnOdstraniManjkajoce.setText("Odstrani " + missing + " artiklov, ki niso v šifrantu");
            btnOdstraniManjkajoce.setVisibility(View.VISIBLE);
        } else {
            btnOdstraniManjkajoce.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------
    //  Akcije iz vrstice
    // ------------------------------------------------------------------

    private void withCategory(CategoryHolder holder, CategoryAction action) {
        // Resolves the row's position at click time and not at bind time, so rows moved by
        // dragging still act on the right category. NO_POSITION (-1) appears while a layout update
        // is pending. The size check skips clicks on rows beyond the current list.
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || pos >= categories.size()) return;
        action.run(categories.get(pos));
    }

    /**
     * Lets open, edit and delete share the single position guard in withCategory.
     */
    private interface CategoryAction {
        void run(SifrantCategory c);
    }

    private String describe(SifrantCategory c) {
        // Counts in one pass over the tiles. A tile that is both missing and hidden adds to both
        // counts.
        int missing = 0;
        int hidden = 0;
        for (SifrantTile t : c.getTiles()) {
            if (t.isMissing()) missing++;
            if (t.isHidden()) hidden++;
        }
        // Example: 10 tiles, 2 hidden, 1 missing, category hidden gives "10 artiklov - 2
        // neaktivnih - 1 ni v šifrantu - skrita". Zero counts leave out their part.
        String text = c.getTiles().size() + " artiklov";
        if (hidden > 0) text += " - " + hidden + " neaktivnih";
        if (missing > 0) text += " - " + missing + " ni v šifrantu";
        if (c.isHidden()) text += " - skrita";
        return text;
    }

    /** Odpre urejanje artiklov izbrane kategorije. */
    private void openCategory(SifrantCategory category) {
        Intent intent = new Intent(this, UrediArtikleActivity.class);
        // Only the category id travels in the intent, under this string key.
        intent.putExtra("TOUCHSCREEN_SIFRANT_CATEGORY_ID", category.getId());
        startActivity(intent);
    }

    // ------------------------------------------------------------------
    //  Dialogi
    // ------------------------------------------------------------------

    private void showAddDialog() {
        showInputDialog("Dodaj kategorijo", "", value -> {
            // Blank or whitespace-only input adds nothing. Otherwise the name is trimmed, so "
            // Pijače " becomes "Pijače".
            if (value == null || value.trim().isEmpty()) return;
            TouchscreenSifrantEditor.addCategory(value.trim());
            reload();
        });
    }

    private void showEditDialog(SifrantCategory category) {
        // Nothing is written until Ok is pressed. Closing the dialog any other way leaves the
        // category unchanged.
        AlertDialog d = new AlertDialog.Builder(this).create();

        TextView title = new TextView(this);
        title.setText("Uredi kategorijo");
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xFF000000);
        title.setTextSize(20);
        d.setCustomTitle(title);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(16, 8, 16, 8);

        EditText input = new EditText(this);
        input.setGravity(Gravity.START);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(category.getName());
        // Puts the cursor after the current name so typing appends to it.
        input.setSelection(category.getName().length());
        container.addView(input);

        CheckBox showInPos = new CheckBox(this);
        showInPos.setText("Prikaži kategorijo");
        // The checkbox shows the inverse of the hidden flag: checked means visible.
        showInPos.setChecked(!category.isHidden());
        container.addView(showInPos);

        // Izbira barve iz palete.
        TextView colorLabel = new TextView(this);
        colorLabel.setText("Barva");
        colorLabel.setTextColor(0xFF000000);
        // Top padding of 12 dp, turned into pixels by dp().
        colorLabel.setPadding(0, dp(12), 0, 0);
        container.addView(colorLabel);

        // A one-element array lets the swatch callback in colorPicker write the picked hex. An
        // empty value means no swatch was tapped, and the stored color is left alone.
        String[] chosen = {""};
        container.addView(colorPicker(category, chosen));

        TextView colorHint = new TextView(this);
        colorHint.setText("Barve s piko uporabljajo druge kategorije.");
        colorHint.setTextSize(12f);
        colorHint.setTextColor(Color.parseColor("#6B7280"));
        container.addView(colorHint);

        Button ok = new Button(this);
        ok.setText("Ok");
        ok.setTextColor(Color.parseColor("#FFFFFF"));
        ok.setBackgroundColor(Color.parseColor("#10279E"));
        ok.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(ok);

        d.setView(container);

        ok.setOnClickListener(v -> {
            d.dismiss();
            // A blank name is ignored and the old name is kept. The color is set only if a swatch
            // was picked. The hidden flag is always written from the checkbox, even when it did
            // not change.
            String newName = input.getText().toString().trim();
            if (!newName.isEmpty()) {
                TouchscreenSifrantEditor.renameCategory(category, newName);
            }
            if (!chosen[0].isEmpty()) TouchscreenSifrantEditor.setCategoryColor(category, chosen[0]);
            TouchscreenSifrantEditor.setCategoryHidden(category, !showInPos.isChecked());
            reload();
        });

        // After create() the dialog has a window. SOFT_INPUT_STATE_VISIBLE opens the keyboard for
        // the name field as soon as the dialog shows.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        d.show();
    }

    private void showDeleteConfirmation(SifrantCategory category) {
        new AlertDialog.Builder(this)
                .setTitle("Izbriši kategorijo")
                .setMessage("Ali res želite izbrisati kategorijo?\n\n\"" + category.getName()
                        + "\"\n\nArtikli ostanejo v šifrantu, izbriše se samo kategorija. Ponovni uvoz je ne bo vrnil.")
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Izbriši", (dialog, which) -> {
                    // Runs only on the positive button. The row disappears through reload, not
                    // through an item-removed notification.
                    TouchscreenSifrantEditor.deleteCategory(category);
                    reload();
                })
                .show();
    }

    private void showRemoveMissingConfirmation() {
        // The count is read again when the dialog opens, so the message shows the current value
        // even if the button label is older.
        int missing = TouchscreenSifrantEditor.missingTileCount();
        new AlertDialog.Builder(this)
                .setTitle("Odstrani manjkajoče artikle")
                .setMessage("Na zaslonu je " + missing + " gumbov za artikle, ki jih ni v šifrantu. Ob dotiku javijo napako.\n\n"
                        + "Artikel manjka, če je bil izbrisan v Birokratu ali če nima cene. Če se vrne v šifrant, ga bo naslednji uvoz spet dodal.")
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Odstrani", (dialog, which) -> {
                    TouchscreenSifrantEditor.removeMissingTiles();
                    reload();
                })
                .show();
    }

    private void showResetConfirmation() {
        // Without a stored server layout there is nothing to reset to. The user only gets a
        // notice, and the method returns before offering the reset.
        if (!TouchscreenSifrantEditor.canResetToServerLayout()) {
            new AlertDialog.Builder(this)
                    .setTitle("Ponastavi na privzeto")
                    .setMessage("Ni uvoženega zaslona, iz katerega bi bilo mogoče ponastaviti. Najprej uvozite podatke.")
                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                    .show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Ponastavi na privzeto")
                .setMessage("Zaslon se povrne v stanje, kot ga je poslal Valrinia.\n\n"
                        + "Izgubijo se vse spremembe: imena, vrstni red, skrite kategorije in neaktivni gumbi. "
                        + "Kategorije in artikli, ki ste jih odstranili, se vrnejo.\n\n"
                        + "Šifrant artiklov ostane nespremenjen.")
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Ponastavi", (dialog, which) -> {
                    TouchscreenSifrantEditor.resetToServerLayout();
                    reload();
                })
                .show();
    }

    // ------------------------------------------------------------------
    //  Lastna postavitev
    // ------------------------------------------------------------------

    /**
     * Nastavi stikalo in opis glede na stanje lastne postavitve, ne da bi
     * sprozil poslusalca stikala.
     */
    private void bindOwnLayout() {
        boolean on = OwnTouchscreenLayout.isOn();
        // setChecked calls the change listener synchronously, so the flag must be true around it.
        // Otherwise restoring the state would open the turn-on or turn-off dialog again.
        bindingSwitch = true;
        swLastnaPostavitev.setChecked(on);
        bindingSwitch = false;
        tvLastnaPostavitevOpis.setText(on
                ? "Spremembe ostanejo na tej napravi. Novi artikli iz Birokrata se še dodajajo."
                : "Spremembe se delijo z vsemi blagajnami na tem računu.");
    }

    private void onOwnLayoutToggled(boolean on) {
        // The switch already shows the new state when this runs. Each dialog path below either
        // changes the real state or calls bindOwnLayout to flip the switch back.
        if (on) showTurnOnConfirmation();
        else showTurnOffChoice();
    }

    private void showTurnOnConfirmation() {
        // turnOn is called only on "Vklopi". Both cancel paths rebind, and since isOn() is still
        // false the switch returns to off.
        new AlertDialog.Builder(this)
                .setTitle("Postavitev samo za to napravo")
                .setMessage("Kategorije s te naprave se ne bodo več pošiljale na strežnik, spremembe z drugih blagajn pa ne bodo več prišle sem.\n\n"
                        + "Novi artikli in kategorije iz Birokrata se ob uvozu še vedno dodajo.")
                .setNegativeButton("Prekliči", (dialog, which) -> bindOwnLayout())
                .setPositiveButton("Vklopi", (dialog, which) -> {
                    OwnTouchscreenLayout.turnOn();
                    bindOwnLayout();
                })
                // Nazaj-tipka je zavrnitev kakor klik na Preklici.
                .setOnCancelListener(dialog -> bindOwnLayout())
                .show();
    }

    private void showTurnOffChoice() {
        // Cancel and back rebind the switch to on, because the device layout is still active.
        // Either choice goes to switchToShared, and the switch stays off until the worker's
        // outcome rebinds it.
        new AlertDialog.Builder(this)
                .setTitle("Skupna postavitev")
                .setMessage("Ta naprava bo spet delila postavitev z drugimi blagajnami. Katera postavitev naj velja?\n\n"
                        + "Prevzemi skupno: naprava dobi postavitev s strežnika, njene lastne spremembe se izgubijo.\n\n"
                        + "Naloži to: postavitev s te naprave postane skupna in zamenja postavitev na vseh blagajnah.")
                .setNeutralButton("Prekliči", (dialog, which) -> bindOwnLayout())
                .setNegativeButton("Prevzemi skupno", (dialog, which) -> switchToShared(false))
                .setPositiveButton("Naloži to", (dialog, which) -> switchToShared(true))
                .setOnCancelListener(dialog -> bindOwnLayout())
                .show();
    }

    /** Objavi lastno ali prevzame skupno postavitev v ozadju. */
    private void switchToShared(boolean publish) {
        // The progress dialog opens on the calling UI thread before the worker starts. publishOwn
        // and adoptShared then run off the main thread.
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "Postavitev", "Prosim počakajte...");
        Thread worker = new Thread(() -> {
            IDataAccessor db = DataAccessorSingleton.getInstance();
            OwnTouchscreenLayout.Outcome outcome = publish
                    ? OwnTouchscreenLayout.publishOwn(db)
                    : OwnTouchscreenLayout.adoptShared(db);
            // Views may only be touched on the UI thread, so the outcome is handled in a posted
            // task.
            runOnUiThread(() -> {
                // The progress dialog is closed before the isFinishing check, so it never stays
                // open. Follow-up dialogs are skipped if the activity is closing or already gone.
                ApplicationStatusDisplayer.progressClose();
                if (isFinishing() || isDestroyed()) return;
                onSwitchedToShared(outcome);
            });
        });
        worker.start();
    }

    private void onSwitchedToShared(OwnTouchscreenLayout.Outcome outcome) {
        // Rebinding first makes the switch show whatever OwnTouchscreenLayout.isOn() reports after
        // the attempt, whichever branch follows.
        bindOwnLayout();
        switch (outcome) {
            case DONE:
                // A successful switch can replace the category list, so the list and the
                // missing-tile button are read again.
                reload();
                break;

            case NONE_ON_SERVER:
                // Offers to publish this device's layout instead. Accepting starts
                // switchToShared(true), which runs the whole worker cycle again.
                new AlertDialog.Builder(this)
                        .setTitle("Skupna postavitev")
                        .setMessage("Na strežniku še ni skupne postavitve. Naj postavitev s te naprave postane skupna?")
                        .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                        .setPositiveButton("Naloži to", (dialog, which) -> switchToShared(true))
                        .show();
                break;

            case FAILED:
                // Only informs the user. The switch state was already taken from isOn() by the
                // rebind above.
                new AlertDialog.Builder(this)
                        .setTitle("Skupna postavitev")
                        .setMessage("Povezava s strežnikom ni uspela. Postavitev ostaja samo za to napravo, poskusite znova.")
                        .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                        .show();
                break;
        }
    }

    /**
     * Mreza barv iz palete z oznaceno trenutno barvo kategorije. Oznacene so
     * tudi barve, ki jih uporabljajo druge kategorije.
     */
    private View colorPicker(SifrantCategory current, String[] chosenRef) {
        // A category without a color is shown as the default gray "#454B55". Other colors are put
        // in canonical form so they can match a palette swatch.
        String display = current.getColor().isEmpty()
                ? "#454B55"
                : CategoryPalette.canonical(current.getColor());

        // The callback only stores the tapped hex in chosenRef[0]. It is applied when the edit
        // dialog's Ok is pressed.
        return ColorSwatchGrid.build(this, CategoryPalette.swatches(), display,
                colorsInUseElsewhere(current), hex -> chosenRef[0] = hex);
    }

    /** Barve, ki jih uporabljajo druge kategorije. */
    private Set<String> colorsInUseElsewhere(SifrantCategory current) {
        Set<String> inUse = new HashSet<>();
        // Skips current by reference, so only the same instance passed in is excluded. Categories
        // without a color count as the default gray, the same fallback colorPicker uses.
        for (SifrantCategory other : TouchscreenSifrantEditor.layout().getCategories()) {
            if (other == current) continue;
            String color = other.getColor().isEmpty()
                    ? "#454B55"
                    : CategoryPalette.canonical(other.getColor());
            // Upper-casing with Locale.ROOT means "#abcdef" and "#ABCDEF" add a single entry, and
            // locale-specific case rules cannot change the letters.
            inUse.add(color.toUpperCase(Locale.ROOT));
        }
        return inUse;
    }

    private int dp(int value) {
        // Scales by screen density and rounds. At density 2.0, dp(12) returns 24 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Hands the listener the raw, untrimmed text, so callers must trim and reject blank values
     * themselves. The listener is not called when the dialog is closed without Ok.
     */
    private void showInputDialog(String title, String initialText, OnInputConfirmedListener listener) {
        AlertDialog d = new AlertDialog.Builder(this).create();

        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xFF000000);
        tv.setTextSize(20);
        d.setCustomTitle(tv);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(16, 8, 16, 8);

        EditText input = new EditText(this);
        input.setGravity(Gravity.START);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // A null or empty initial text leaves the field empty and skips placing the cursor.
        if (initialText != null && !initialText.isEmpty()) {
            input.setText(initialText);
            input.setSelection(initialText.length());
        }
        container.addView(input);

        Button ok = new Button(this);
        ok.setText("Ok");
        ok.setTextColor(Color.parseColor("#FFFFFF"));
        ok.setBackgroundColor(Color.parseColor("#10279E"));
        ok.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(ok);

        d.setView(container);

        ok.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, so a reload done by the listener
            // happens with the dialog already closed.
            d.dismiss();
            listener.onConfirmed(input.getText().toString());
        });

        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        d.show();
    }

    private interface OnInputConfirmedListener {
        void onConfirmed(String value);
    }

    // ------------------------------------------------------------------
    //  Seznam
    // ------------------------------------------------------------------

    private class DragCallback extends ItemTouchHelper.SimpleCallback {

        DragCallback() {
            // Allows only vertical drags. The swipe flags are 0, so onSwiped is never used.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Positions are read again for each move event, because the dragged row's position
            // changes as it passes other rows.
            int fromPos = from.getAdapterPosition();
            int toPos = to.getAdapterPosition();
            if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) return false;

            // Can be called several times during one drag, for example (0,1) then (1,2) when the
            // first row is dragged to third place. Each step goes to the editor, and commitOrder
            // runs once when the drag ends.
            TouchscreenSifrantEditor.reorderCategory(fromPos, toPos);
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only from the handle's touch listener, so a long press on a row does
            // nothing.
            return false;
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
            // clearView runs when the dragged row is released, so commitOrder runs once per
            // finished drag, not once per step.
            super.clearView(rv, holder);
            TouchscreenSifrantEditor.commitOrder();
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_kategorija, parent, false);
            return new CategoryHolder(v);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            // The position comes from the adapter and indexes the categories field directly.
            SifrantCategory category = categories.get(position);

            // A name that is blank after trimming is shown as "(brez imena)". Otherwise the
            // untrimmed name is shown.
            holder.name.setText(category.getName().trim().isEmpty() ? "(brez imena)" : category.getName());
            holder.details.setText(describe(category));
            // The category color goes through CategoryPalette.tint before being drawn as a dot, so
            // an empty color is passed as it stands.
            holder.color.setBackground(ColorSwatchGrid.dot(CategoryPalette.tint(category.getColor())));

            // Listeners are set again on every bind and capture the holder, not the position.
            // withCategory resolves the row when it is clicked.
            holder.articles.setOnClickListener(v -> withCategory(holder, UrediKategorijeActivity.this::openCategory));
            holder.open.setOnClickListener(v -> withCategory(holder, UrediKategorijeActivity.this::openCategory));
            holder.edit.setOnClickListener(v -> withCategory(holder, UrediKategorijeActivity.this::showEditDialog));
            holder.delete.setOnClickListener(v -> withCategory(holder, UrediKategorijeActivity.this::showDeleteConfirmation));
            // ACTION_DOWN starts the drag at once and consumes the event. Other touch events are
            // passed on.
            holder.handle.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                    return true;
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the first reload has filled categories.
            return categories == null ? 0 : categories.size();
        }
    }

    private class CategoryHolder extends RecyclerView.ViewHolder {
        final ImageView handle;
        final View open;
        final View color;
        final TextView name;
        final TextView details;
        final Button articles;
        final Button edit;
        final Button delete;

        /**
         * Looks up each row view once per holder, so binding does not search the layout again.
         */
        CategoryHolder(View v) {
            super(v);
            handle = v.findViewById(R.id.iv_kategorija_rocaj);
            open = v.findViewById(R.id.ll_kategorija_odpri);
            color = v.findViewById(R.id.v_kategorija_barva);
            name = v.findViewById(R.id.tv_kategorija_ime);
            details = v.findViewById(R.id.tv_kategorija_podatki);
            articles = v.findViewById(R.id.btn_kategorija_artikli);
            edit = v.findViewById(R.id.btn_kategorija_uredi);
            delete = v.findViewById(R.id.btn_kategorija_izbrisi);
        }
    }
}
