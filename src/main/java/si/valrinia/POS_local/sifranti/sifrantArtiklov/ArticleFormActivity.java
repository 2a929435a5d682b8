/*
 * Lets the user create a new article or edit an existing one, and returns the result to the
 * calling screen. onCreate loads the article named by the intent's ID, fills the fields, and
 * builds the tax chips, the unit and category spinners and the active switch. Every input shares
 * one refresh runnable that redraws the hints and enables Save only while the form differs from
 * the snapshot taken at the end of onCreate. On save, collect validates the input and builds an
 * ArticleRecord. onSave then returns it as RESULT_OK, together with a CategoryChoice and, when it
 * changed, the active flag.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.barcode_scanning.BarcodeScanDialog;
import si.valrinia.POS_local.barcode_scanning.Ean;
import si.valrinia.POS_local.barcode_scanning.OnBarcode;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.form.ChipChoice;
import si.valrinia.POS_local.common.form.FlowRow;
import si.valrinia.POS_local.common.form.FormField;
import si.valrinia.POS_local.common.form.Forms;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleRowMapper;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.migration.Money;

/**
 * Obrazec za dodajanje novega in urejanje obstoječega artikla.
 *
 * Sestavljen je iz elementov UI-ja:
 * -   polja za naziv artikla, ceno in BAR kodo ter izbira stopnje DDV-ja, enote mere in kategorije
 * -   Gumb za shranjevanje vnesenih podatkov
 * -   Gumb za preklic, ki vodi nazaj brez shranjevanja
 * -   Gumb za skeniranje BAR kode
 *   Helper razredi: FormField, Forms
 *   Pridobivanje artiklov: ArticleStore
 */
public class ArticleFormActivity extends AppCompatActivity {

    /**
     * Ključ, ki predstavlja ID artikla, ki ga želimo urejati
     */
    public static final String EXTRA_ARTICLE_ID = "EXTRAARTICLEIDARTICLEFORMACTIVITY";

    /**
     * Ključ, pod katerim se ob shranjevanju vrne artikel
     */
    public static final String EXTRA_ARTICLE = "EXTRAARTICLEARTICLEFORMACTIVITY";

    /**
     * Ključ, pod katerim se vrne izbira kategorije na touchscreen-u
     */
    public static final String EXTRA_CATEGORY = "EXTRACATEGORYARTICLEFORMACTIVITY";

    /**
     * Ključ, ki pove, ali je artikel aktiven (prikazan na touchscreen-u); vrne se le ob spremembi
     */
    public static final String EXTRA_ACTIVE = "EXTRAACTIVEARTICLEFORMACTIVITY";

    /**
     * Spinner labels: the "no" entry is always at position 0 and the "+ new" entry is always last,
     * so positions in the spinners map directly onto the lists in CategoryInput and UnitInput.
     */
    private static final String NO_CATEGORY = "Brez kategorije";
    private static final String NEW_CATEGORY = "+ Nova kategorija…";
    private static final String NO_UNIT = "Brez enote";
    private static final String NEW_UNIT = "+ Nova enota…";
    private static final String DEFAULT_UNIT = "kos";
    private static final String MANY_CATEGORIES =
            "V več kategorijah. Uredite v Šifranti > Kategorije.";
    private static final String UNNAMED_CATEGORY = "(brez imena)";
    /**
     * Offered first as tax chips; taxRateInput swaps each one for a stored spelling of the same
     * number, when the store has one.
     */
    private static final String[] STATUTORY_TAX_RATES = {"22", "9,5", "5", "0"};
    private static final String[] COMMON_UNITS = {"kos", "kg", "l", "m"};

    /**
     * Artikel, ki ga urejamo; pri dodajanju novega je null
     */
    private ArticleRecord article;

    /**
     * Each FormField pairs an input row with its hint view; taxField has no row, so only its hint
     * text changes.
     */
    private FormField nameField;
    private FormField priceField;
    private FormField taxField;
    private FormField barcodeField;
    private EditText name;
    private EditText price;
    private EditText barcode;
    private ChipChoice taxRate;

    private UnitInput unit;
    private SwitchCompat active;

    private View topRow;
    private View codeBlock;
    private View activeBlock;

    private View save;
    /**
     * True only when editing and SifrantLocks forbids a rename; collect then ignores the name box
     * and keeps the stored name.
     */
    private boolean nameLocked;
    /**
     * Number of touchscreen categories whose layout holds this article's code; showActiveBlock
     * uses it when there is no CategoryInput.
     */
    private int tilesHeld;
    /**
     * Null when the article sits in more than one category; in that case the spinner is hidden and
     * the category is reported as unchanged.
     */
    private CategoryInput category;
    /**
     * Stays null when scanning is unavailable; onPause and onRequestPermissionsResult check for
     * this.
     */
    private BarcodeScanDialog scanner;
    /**
     * Snapshot of the form taken at the end of onCreate; while it is still null, isDirty returns
     * false, so refreshes fired during setup never enable Save.
     */
    private String initial;

    /**
     * Stays true for a new article; activeSwitch recomputes it only when editing.
     */
    private boolean initialActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Artikel poiščemo po ID-ju iz intenta. Če ID je, artikla pa v bazi ni več,
         * uporabnika obvestimo in zapremo obrazec.
         */
        long id = getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0);
        // An ID of 0 means a new article, so the store is only queried for a non-zero ID.
        this.article = id == 0 ? null : store().getById(id);
        if (id != 0 && this.article == null) {
            toast("Artikla ni več.");
            finish();
            return;
        }

        boolean adding = (this.article == null);
        // A new form opens with the keyboard shown and the layout resized above it, ready for the
        // name.
        if (adding) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_article_form);
        ScreenHeader.bind(this, adding ? "Nov artikel" : "Uredi artikel");

        // One runnable is shared by every input, so any edit re-evaluates all hints and the Save
        // state together.
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };

        topRow = findViewById(R.id.article_top_row);
        codeBlock = findViewById(R.id.article_code_block);
        activeBlock = findViewById(R.id.article_active_block);
        active = findViewById(R.id.article_active);
        name = findViewById(R.id.article_name);
        price = findViewById(R.id.article_price);
        barcode = findViewById(R.id.article_barcode);
        save = findViewById(R.id.form_save);

        nameField = new FormField(findViewById(R.id.article_name_row), findViewById(R.id.article_name_hint));
        priceField = new FormField(findViewById(R.id.article_price_row), findViewById(R.id.article_price_hint));
        // The tax chips have no row to highlight, so only the hint is passed.
        taxField = new FormField(null, findViewById(R.id.article_tax_hint));
        barcodeField = new FormField(findViewById(R.id.article_barcode_row), findViewById(R.id.article_barcode_hint));

        /* Pri dodajanju šifre ne prikažemo, pri urejanju pa izpolnimo šifro, naziv, ceno in bar kodo.
         */
        if (adding) {
            codeBlock.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.article_code)).setText(article.getCode());
            name.setText(article.getName());
            price.setText(article.getPrice());
            barcode.setText(article.getBarcode());

            /*
             * Ali se naziv lahko spremeni, je odvisno od tega, ali je bil artikel
             * prodan v tekočem letu.
             */
            boolean sold = OrderStore.Factory.getStore(this).articleCodesSoldThisYear()
                    .contains(article.getCode().trim());
            boolean editable = SifrantLocks.current().canRenameArticle(sold);
            nameLocked = !editable;
            name.setEnabled(editable);
        }

        // A new article passes an empty rate, so no chip is preselected and collect demands a
        // choice.
        taxRateInput(adding ? "" : article.getTaxRate(), refresh);
        // A new article starts on the default unit; UnitInput adds it to its list if it is
        // missing.
        unit = new UnitInput((Spinner) findViewById(R.id.article_unit), adding ? DEFAULT_UNIT : article.getUnit(), refresh);
        category = categoryInput(refresh);

        // Must run before the first refresh, because showActiveBlock reads tilesHeld and isDirty
        // compares against the switch state set here.
        activeSwitch(refresh);
        Forms.onChange(refresh, name, price, barcode);

        /* Ob izgubi fokusa ceno zapišemo v normalizirani obliki.
         */
        price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // The text is replaced only when normalising gives a non-empty, different
                    // value. This avoids a setText, and the refresh it triggers, when nothing
                    // would change, and it leaves unparseable text as typed.
                    String clean = ArticleRowMapper.normalisePrice(price.getText().toString());
                    if (!clean.isEmpty() && !clean.equals(price.getText().toString())) {
                        price.setText(clean);
                    }
                }
            }
        });

        scanButton();
        // Only a new form takes focus on the name; when editing, the name may be disabled.
        if (adding) name.requestFocus();

        {
            // Cancel and the header's back arrow share the same exit path as the system back
            // button.
            View.OnClickListener giveUp = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leave();
                }
            };
            findViewById(R.id.form_cancel).setOnClickListener(giveUp);
            findViewById(R.id.screen_header_back).setOnClickListener(giveUp);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave();
            }
        });

        // Taken only after every input exists and holds its initial value, so an untouched form
        // compares equal and Save starts disabled.
        initial = snapshot();
        // First pass to show hints for the prefilled values.
        refresh();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scan dialog is told about the pause so it can stop its own work.
        if (scanner != null) scanner.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scan dialog may have asked for a permission, so the result is passed on to it.
        if (scanner != null) scanner.onRequestPermissionsResult(requestCode, grantResults);
    }

    private void leave() {
        // Forms.leave receives the dirty flag and decides what leaving needs.
        Forms.leave(this, isDirty());
    }

    private boolean isDirty() {
        return initial != null && !initial.equals(snapshot());
    }

    private String snapshot() {
        // Fields are joined with newlines in a fixed order; for example,
        // "Kava\n1,50\n22\n\nkos\n0\ntrue". Any field that later affects the saved result must be
        // added here, or changing it will not enable Save.
        return Forms.text(name) + "\n" + Forms.text(price) + "\n" + taxValue() + "\n" + Forms.text(barcode) + "\n"
                + unit.value() + "\n" + (category == null ? "" : category.position()) + "\n" + active.isChecked();
    }

    private void refresh() {
        if (nameLocked) {
            // The lock note is shown on every refresh; otherwise the hint is cleared only once a
            // name is present, so an error from a failed save stays until the user types.
            nameField.note("Artikel je bil letos že prodan, zato naziva ni mogoče spremeniti.");
        } else if (!Forms.text(name).isEmpty()) {
            nameField.clear();
        }
        // A tax error from a failed save is cleared as soon as a rate is chosen.
        if (!taxValue().isEmpty()) {
            taxField.clear();
        }
        priceHint();
        barcodeHint();
        showActiveBlock();
        // Save is enabled only for a changed form, which also relies on initial being set.
        Forms.enableSave(save, isDirty());
    }

    /*
     * Pod ceno prikaže razčlenitev na znesek brez DDV in DDV.
     */

    private void priceHint() {
        // The net amount is gross × 100 / (100 + rate), rounded half-up to 2 places. For example,
        // 12.20 at rate 22 gives 1220 / 122 = 10.00 net, so the note reads "Brez DDV: 10,00 €  ·
        // DDV: 2,20 €".
        String typed = ArticleRowMapper.normalisePrice(price.getText().toString());
        BigDecimal gross = typed.isEmpty() ? null : Money.parseDecimal(typed);
        BigDecimal rate = Money.parseDecimal(taxValue());

        // An empty price clears the hint; a price without a parseable rate asks for a rate
        // instead.
        if (gross == null) {
            priceField.clear();
        } else if (rate == null) {
            priceField.note("Izberi davčno stopnjo za izračun DDV.");
        } else {
            BigDecimal net = gross.multiply(BigDecimal.valueOf(100))
                    .divide(BigDecimal.valueOf(100).add(rate), 2, RoundingMode.HALF_UP);
            priceField.note("Brez DDV: " + euros(net) + "  ·  DDV: " + euros(gross.subtract(net)));
        }
    }

    private static String euros(BigDecimal amount) {
        // Formats for display with a decimal comma; for example, 2.2 becomes "2,20 €".
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }

    private void barcodeHint() {
        // Only VALID and INVALID produce a message; any other result from Ean.check, such as an
        // empty or non-EAN value, clears the hint.
        switch (Ean.check(barcode.getText().toString())) {
            case VALID:
                barcodeField.ok("Barkoda je veljavna.");
                break;
            case INVALID:
                barcodeField.warn("Kontrolna številka se ne ujema. Preveri barkodo.");
                break;
            default:
                barcodeField.clear();
        }
    }

    private void scanButton() {
        View button = findViewById(R.id.article_scan);
        // Without a scanner the button is hidden and scanner stays null.
        if (!BarcodeScanDialog.available(this)) {
            button.setVisibility(View.GONE);
            return;
        }
        scanner = new BarcodeScanDialog(this, new OnBarcode() {
            @Override
            public void onBarcode(String value) {
                barcode.setText(value);
                // Setting the text puts the cursor at the start, so it is moved to the end of the
                // scanned value.
                barcode.setSelection(barcode.getText().length());
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanner.open();
            }
        });
    }

    private void onSave() {
        ArticleRecord saved = collect();
        // Null means validation failed; the errors are already shown and the form stays open.
        if (saved == null) return;

        Intent result = new Intent();
        result.putExtra(EXTRA_ARTICLE, saved);
        // Without a CategoryInput (more than one category), the placement is always reported as
        // unchanged.
        result.putExtra(EXTRA_CATEGORY, category == null ? CategoryChoice.unchanged() : category.choice());
        // Visibility is only reported when the switch is shown and its state differs from the initial one.
        if (activeBlock.getVisibility() == View.VISIBLE && active.isChecked() != initialActive) {
            result.putExtra(EXTRA_ACTIVE, active.isChecked());
        }
        // The record, category choice and optional active flag go back only through this intent;
        // this screen does not write to the store.
        setResult(RESULT_OK, result);
        finish();
    }

    private ArticleRecord collect() {
        // A locked name keeps the stored value.
        String naziv = nameLocked ? article.getName() : Forms.text(name);
        // All three checks run so every error shows at once; only the first failing field, in
        // screen order, gets focus.
        View firstProblem = null;

        if (naziv.isEmpty()) {
            nameField.error("Artikel mora imeti naziv.");
            firstProblem = name;
        }

        String cenaTxt = ArticleRowMapper.normalisePrice(price.getText().toString());
        if (cenaTxt.isEmpty()) {
            // The price is checked after normalising, so text that normalises to empty counts as
            // missing.
            priceField.error("Artikel brez cene se na blagajni ne prikaže.");
            if (firstProblem == null) firstProblem = price;
        }

        String ddv = taxValue();
        if (ddv.isEmpty()) {
            taxField.error("Izberi davčno stopnjo.");
            if (firstProblem == null) firstProblem = findViewById(R.id.article_tax_chips);
        }

        if (firstProblem != null) {
            firstProblem.requestFocus();
            return null;
        }

        // An edit keeps the stored ID, code, origin and overridden-field set; a new record leaves
        // them unset for the caller to fill.
        ArticleRecord saved = new ArticleRecord();
        if (article != null) {
            saved.setId(article.getId());
            saved.setCode(article.getCode());
            saved.setOrigin(article.getOrigin());
            saved.setOverriddenFields(article.getOverriddenFields());
        }
        saved.setName(naziv);
        saved.setPrice(cenaTxt);
        saved.setTaxRate(ddv);
        saved.setBarcode(Forms.text(barcode));
        saved.setUnit(unit.value());
        // Classification is not editable here, so an edit carries it over and a new article gets
        // an empty one.
        saved.setRazvrstitev(article == null ? "" : article.getRazvrstitev());
        // Always true, because an empty price was rejected above.
        saved.setHasPrice(true);
        return saved;
    }

    /**
     * The provenance line for an article: whether it was created locally or changed on this register.
     */
    public static String noteFor(ArticleRecord record) {
        // A local article takes precedence over the overridden note; an imported, unchanged
        // article gets no note.
        if (record == null) return "";
        if (record.isLocal()) return "Artikel s te blagajne. Uvoz ga ne spreminja.";
        if (record.isOverridden()) {
            return "Spremenjeno na tej blagajni. Uvoz ne bo povozil spremenjenih polj.";
        }
        return "";
    }

    private void taxRateInput(String current, final Runnable changed) {
        // Each statutory rate is replaced by the stored spelling of the same number, and any other
        // stored rates follow. For example, if the store holds "22.0" and "8" and both parse, the
        // chips become "22.0", "9,5", "5", "0", "8".
        List<String> used = store().distinctTaxRates();
        List<String> rates = new ArrayList<>();
        for (String rate : STATUTORY_TAX_RATES) {
            String match = sameRate(used, rate);
            rates.add(match == null ? rate : match);
        }
        for (String rate : used) if (sameRate(rates, rate) == null) rates.add(rate);
        String typed = current == null ? "" : current.trim();
        // An empty current rate selects no chip. A non-empty rate not found among the chips is
        // appended, so an unusual stored rate can still be kept.
        String preselect = typed.isEmpty() ? "" : sameRate(rates, typed);
        if (preselect == null) {
            rates.add(typed);
            preselect = typed;
        }
        taxRate = new ChipChoice((FlowRow) findViewById(R.id.article_tax_chips),
                rates, preselect,
                new ChipChoice.OnChange() {
                    @Override
                    public void changed() {
                        changed.run();
                    }
                });
    }

    private static String sameRate(List<String> rates, String value) {
        // Returns the first entry that matches the trimmed text or, when both sides parse, the
        // same number. compareTo ignores scale, so "5" matches "5.00". If the value does not
        // parse, only a text match counts.
        BigDecimal parsed = Money.parseDecimal(value);
        for (String existing : rates) {
            if (existing.trim().equals(value.trim())) return existing;
            BigDecimal number = Money.parseDecimal(existing);
            if (parsed != null && number != null && parsed.compareTo(number) == 0) return existing;
        }
        return null;
    }

    private String taxValue() {
        // Empty while no chip is selected; snapshot, refresh and collect all read the rate through
        // here.
        return taxRate.value();
    }

    private void activeSwitch(final Runnable changed) {
        // For a new article the switch keeps its default of on.
        if (article != null) {
            String code = article.getCode();
            List<SifrantCategory> placed = TouchscreenSifrantEditor.categoriesHolding(code);
            tilesHeld = placed.size();
            boolean onScreen = false;
            for (SifrantCategory category : placed) {
                SifrantTile tile = TouchscreenSifrantEditor.tileIn(category, code);
                if (tile != null && !tile.isHidden()) onScreen = true;
            }
            // The article counts as active when it has no tiles at all, or when at least one tile
            // is visible; it is off only when every tile holding it is hidden.
            initialActive = (tilesHeld == 0) || onScreen;
        }
        active.setChecked(initialActive);
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // a refresh.
        active.setOnCheckedChangeListener((button, checked) -> changed.run());
    }

    /**
     * Stikalo za aktivnost je vidno le, ko je artikel umeščen v kategorijo na touchscreen-u.
     */
    private void showActiveBlock() {
        // With the spinner, placement follows the current selection; without it, placement follows
        // the tiles already held.
        boolean placed = category == null ? tilesHeld > 0 : category.placesOnScreen();
        activeBlock.setVisibility(placed ? View.VISIBLE : View.GONE);
        // The top row holds the code and the switch, so it is hidden when both are hidden, as for
        // a new article left without a category.
        topRow.setVisibility(placed || codeBlock.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    /* ---- Kategorija / Category ---- */

    private CategoryInput categoryInput(final Runnable changed) {
        // Copied so that positions stay tied to this list while the spinner is in use.
        List<SifrantCategory> categories = new ArrayList<>(TouchscreenSifrantEditor.layout().getCategories());
        List<SifrantCategory> placed = article == null
                ? new ArrayList<SifrantCategory>()
                : TouchscreenSifrantEditor.categoriesHolding(article.getCode());

        Spinner spinner = (Spinner) findViewById(R.id.article_category);
        // A single spinner value cannot express several placements, so the choice is replaced by a
        // notice.
        if (placed.size() > 1) {
            /*
             * Artikel je v več kategorijah, zato izbire tu ne ponudimo.
             */
            spinner.setVisibility(View.GONE);
            TextView many = (TextView) findViewById(R.id.article_category_many);
            many.setText(MANY_CATEGORIES);
            many.setVisibility(View.VISIBLE);
            return null;
        }
        // At most one category holds the article here; its position is preselected, or "no
        // category" is selected when there is none.
        return new CategoryInput(spinner, categories, placed.isEmpty() ? null : placed.get(0), changed);
    }

    /**
     * Spinner layout: 0 is no category, 1..n are the existing categories, then names typed this
     * session, then the "+ new" entry. Positions are turned back into a CategoryChoice only on
     * save.
     */
    private class CategoryInput {
        private final Spinner spinner;
        private final List<SifrantCategory> categories;
        /**
         * Names entered in the dialog that are not stored yet; they are returned as
         * CategoryChoice.created.
         */
        private final List<String> pending = new ArrayList<>();
        private final Runnable changed;
        /**
         * Position at construction; choice reports unchanged when the current position equals it.
         */
        private final int initial;
        private int selected;

        CategoryInput(Spinner spinner, List<SifrantCategory> categories, SifrantCategory initial,
                      Runnable changed) {
            this.spinner = spinner;
            this.categories = categories;
            this.changed = changed;
            // A category missing from the layout list gives indexOf -1, so the position falls back
            // to 0.
            this.initial = initial == null ? 0 : categories.indexOf(initial) + 1;
            this.selected = this.initial;
            rebuild();

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Picking the "+ new" entry leaves selected untouched, so the dialog can
                    // restore the previous position on cancel.
                    if (position == newCategoryPosition()) {
                        promptForNewCategory();
                        return;
                    }
                    selected = position;
                    CategoryInput.this.changed.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /* Položaj v spinnerju: 0 je "Brez kategorije", nato obstoječe kategorije, nove kategorije in vnos za novo.
         */
        int position() {
            return spinner.getSelectedItemPosition();
        }

        /**
         * Izbrana je obstoječa ali nova kategorija (ne "Brez kategorije" in ne vnos za novo).
         */
        boolean placesOnScreen() {
            int position = position();
            // For example, with 3 categories and 1 pending name, the "+ new" entry sits at 5, so
            // positions 1 to 4 place the article on screen.
            return position > 0 && position < newCategoryPosition();
        }

        private void rebuild() {
            // Setting a new adapter resets the spinner, so the wanted position is saved first and
            // applied afterwards.
            int chosen = selected;
            List<String> labels = new ArrayList<>();
            labels.add(NO_CATEGORY);
            for (SifrantCategory c : categories) {
                labels.add(c.getName().trim().isEmpty() ? UNNAMED_CATEGORY : c.getName());
            }
            labels.addAll(pending);
            labels.add(NEW_CATEGORY);
            spinner.setAdapter(adapter(labels));
            spinner.setSelection(chosen);
            selected = chosen;
        }

        private int newCategoryPosition() {
            // Moves one step down with each pending name, so it must be recomputed rather than
            // cached.
            return 1 + categories.size() + pending.size();
        }

        /**
         * Vpraša za ime nove kategorije in jo doda na seznam izbir.
         */
        private void promptForNewCategory() {
            final EditText input = new EditText(ArticleFormActivity.this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);

            new AlertDialog.Builder(ArticleFormActivity.this)
                    .setTitle("Nova kategorija")
                    .setView(input)
                    .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restores the last real choice so the spinner does not stay on the "+
                            // new" entry.
                            spinner.setSelection(selected);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            spinner.setSelection(selected);
                        }
                    })
                    .setPositiveButton("V redu", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString().trim();
                            if (name.isEmpty()) {
                                spinner.setSelection(selected);
                                return;
                            }
                            pending.add(name);
                            // Pending names start right after the existing categories, so the
                            // newest one sits at categories.size() + pending.size(); with 3
                            // categories, the first new name is at 4.
                            selected = categories.size() + pending.size();
                            rebuild();
                            // A refresh is run explicitly so Save and the active switch react to
                            // the new placement.
                            changed.run();
                        }
                    })
                    .show();
        }

        CategoryChoice choice() {
            int chosen = position();
            // Out-of-range positions, the "+ new" entry and the starting position all count as
            // unchanged. With 3 categories, position 2 gives the ID of the second category and
            // position 4 gives the first pending name.
            if (chosen < 0 || chosen >= newCategoryPosition() || chosen == initial) return CategoryChoice.unchanged();
            if (chosen == 0) return CategoryChoice.none();
            if (chosen <= categories.size()) return CategoryChoice.existing(categories.get(chosen - 1).getId());
            return CategoryChoice.created(pending.get(chosen - 1 - categories.size()));
        }
    }

    /**
     * Izbira kategorije, ki jo obrazec vrne klicatelju pod {@link #EXTRA_CATEGORY}.
     */
    public static final class CategoryChoice implements Serializable {
        /**
         * Shared instances for the two choices that carry no data; placement is false only for
         * UNCHANGED.
         */
        private static final CategoryChoice UNCHANGED = new CategoryChoice(false, null, null);
        private static final CategoryChoice NONE = new CategoryChoice(true, null, null);

        private final boolean placement;
        private final String id;
        private final String newName;

        private CategoryChoice(boolean placement, String id, String newName) {
            this.placement = placement;
            this.id = id;
            this.newName = newName;
        }

        public static CategoryChoice unchanged() {
            return UNCHANGED;
        }

        public static CategoryChoice none() {
            return NONE;
        }

        public static CategoryChoice existing(String id) {
            return new CategoryChoice(true, id, null);
        }

        public static CategoryChoice created(String name) {
            return new CategoryChoice(true, null, name);
        }

        /** ID obstoječe kategorije ali {@code null}. */
        public String getId() {
            return id;
        }

        /** Ime nove kategorije ali {@code null}. */
        public String getNewName() {
            return newName;
        }

        /** true, če se umestitev ne spreminja. */
        public boolean isUnchanged() {
            // Only UNCHANGED has placement false, so callers should check this before reading the
            // ID or the name.
            return !placement;
        }

        /** true, če je izbrano "Brez kategorije". */
        public boolean isNone() {
            // The NONE instance and any placement with neither an ID nor a name both count as no
            // category.
            return placement && id == null && newName == null;
        }
    }

    /* ---- Enota mere / Unit of measure ---- */

    private class UnitInput {
        private final Spinner spinner;
        private final Runnable changed;
        private final List<String> units = new ArrayList<>();
        private int selected;

        UnitInput(Spinner spinner, String initial, Runnable changed) {
            this.spinner = spinner;
            this.changed = changed;

            // Order: common units, then units already in the store, then the article's own unit,
            // so a unit unknown to the store still appears.
            for (String u : COMMON_UNITS) add(u);
            for (String u : store().distinctUnits()) add(u);

            String current = initial == null ? "" : initial.trim();
            if (!current.isEmpty()) add(current);
            // The current unit was just added, so indexOf finds it and the spinner position is one
            // past its index.
            selected = current.isEmpty() ? 0 : indexOf(current) + 1;
            rebuild();

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == newUnitPosition()) {
                        promptForNewUnit();
                        return;
                    }
                    selected = position;
                    UnitInput.this.changed.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }

        /**
         * Izbrana enota ali prazen niz pri "Brez enote".
         */
        String value() {
            int position = spinner.getSelectedItemPosition();
            // Position 0, the "+ new" entry and -1 (no selection) all give an empty unit.
            if (position <= 0 || position > units.size()) return "";
            return units.get(position - 1);
        }

        private void add(String unit) {
            String clean = unit.trim();
            // Blank entries and case-insensitive duplicates are dropped; for example, "KG" after
            // "kg" keeps "kg".
            if (clean.isEmpty() || indexOf(clean) >= 0) return;
            units.add(clean);
        }

        private int indexOf(String unit) {
            for (int i = 0; i < units.size(); i++) {
                if (units.get(i).equalsIgnoreCase(unit.trim())) return i;
            }
            return -1;
        }

        /**
         * Položaj vnosa za novo enoto, ki je zadnji v spinnerju.
         */
        private int newUnitPosition() {
            return 1 + units.size();
        }

        private void rebuild() {
            int chosen = selected;
            List<String> labels = new ArrayList<>();
            labels.add(NO_UNIT);
            labels.addAll(units);
            labels.add(NEW_UNIT);
            spinner.setAdapter(adapter(labels));
            spinner.setSelection(chosen);
            selected = chosen;
        }

        /**
         * Vpraša za novo enoto mere in jo doda na seznam izbir.
         */
        private void promptForNewUnit() {
            final EditText input = new EditText(ArticleFormActivity.this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);

            new AlertDialog.Builder(ArticleFormActivity.this)
                    .setTitle("Nova enota mere")
                    .setView(input)
                    .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            spinner.setSelection(selected);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            spinner.setSelection(selected);
                        }
                    })
                    .setPositiveButton("Dodaj", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString().trim();
                            if (name.isEmpty()) {
                                spinner.setSelection(selected);
                                return;
                            }
                            add(name);
                            // When the typed unit already exists in another case, the spinner
                            // selects the existing spelling.
                            selected = indexOf(name) + 1;
                            rebuild();
                            changed.run();
                        }
                    })
                    .show();
        }
    }

    private ArrayAdapter<String> adapter(List<String> labels) {
        // Both spinners use the same item and drop-down layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_form, labels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_form);
        return adapter;
    }

    private ArticleStore store() {
        return ArticleStore.Factory.getStore(this);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
