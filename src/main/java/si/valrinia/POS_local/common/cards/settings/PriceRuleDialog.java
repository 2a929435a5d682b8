/*
 * Builds the chain of dialogs that adds, edits or deletes one rule of a stored price list. Each
 * entry point makes a short-lived instance that holds the activity, the list id and the change
 * callback. Each then starts at a different step: the scope choice, or straight at askValue.
 * askValue lets the operator pick a percent discount, a fixed price with VAT or a pay-and-get-free
 * action, checks the entry, and passes it to save. save fetches the list by id, replaces any rule
 * or action held for the same scope and target, stores the list through PriceLists.put, and then
 * runs the callback.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;
import si.valrinia.POS_local.pricing.PriceRule;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillCatalogue;

/** A new rule is a discount, a fixed price or an action, for an article, a category or all articles. */
final class PriceRuleDialog {

    /**
     * Every dialog in the chain is built on this activity.
     */
    private final Activity activity;
    /**
     * Only the id is kept; save fetches the list fresh, so it sees changes made while the dialog
     * was open.
     */
    private final String listId;
    /**
     * Runs after each successful save or delete, never after cancel or refused input.
     */
    private final Runnable onChanged;

    private PriceRuleDialog(Activity activity, String listId, Runnable onChanged) {
        this.activity = activity;
        this.listId = listId;
        this.onChanged = onChanged;
    }

    /** Route the scope step: the caller opens its own article pick for the scope "Artikel". */
    static void add(Activity activity, String listId, Runnable onChanged, Runnable pickArticle) {
        // For "Artikel" the caller's pickArticle takes over, and this instance does nothing
        // further.
        new PriceRuleDialog(activity, listId, onChanged).chooseScope(pickArticle);
    }

    /** Skip the scope step and ask for a rule of the chosen article. */
    static void forArticle(Activity activity, String listId, String articleSifra,
                           Runnable onChanged) {
        // The title falls back to the article code when the map is null or lacks the code.
        Row article = GGlobals.articleBySifra == null
                ? null : GGlobals.articleBySifra.get(articleSifra);
        String articleName = article == null ? articleSifra : TillCatalogue.nameOf(article);
        // Opens a new rule, but save still replaces a rule already held for this article.
        new PriceRuleDialog(activity, listId, onChanged)
                .askValue("article", articleSifra, articleName, null, null);
    }

    /** Change one existing rule. */
    static void edit(Activity activity, String listId, PriceRule rule, Runnable onChanged) {
        // The title comes from PriceListText.target, so a category that was removed shows as
        // "Kategorija, ki je ni več".
        new PriceRuleDialog(activity, listId, onChanged)
                .askValue(rule.scope, rule.target(), PriceListText.target(rule), rule, null);
    }

    /** Change the action of one existing bundle rule. */
    static void editBundle(Activity activity, String listId, BundleRule bundle, Runnable onChanged) {
        new PriceRuleDialog(activity, listId, onChanged)
                .askValue(bundle.scope, bundle.target(), PriceListText.target(bundle.scope, bundle.target()),
                        null, bundle);
    }

    private void chooseScope(final Runnable pickArticle) {
        // The index that onClick receives follows this order: 0 article, 1 category, otherwise
        // all.
        final String[] choices = {"Artikel", "Kategorija", "Vsi artikli"};
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle("Pravilo za")
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pickArticle.run();
                        } else if (which == 1) {
                            chooseCategory();
                        } else {
                            // Scope "all" uses an empty target, and save later looks rules up by
                            // that same pair.
                            askValue("all", "", "Vsi artikli", null, null);
                        }
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    private void chooseCategory() {
        // Null categories and categories without an id are skipped, because the id becomes the
        // rule's target.
        TouchscreenSifrant sifrant = TouchscreenSifrantStore.load();
        final List<SifrantCategory> categories = new ArrayList<>();
        if (sifrant != null && sifrant.getCategories() != null) {
            for (SifrantCategory category : sifrant.getCategories()) {
                if (category != null && category.getId() != null) categories.add(category);
            }
        }

        // With nothing to choose, a warning opens instead of an empty list.
        if (categories.isEmpty()) {
            PriceListText.warn(activity, "Blagajna nima kategorij.");
            return;
        }

        String[] names = new String[categories.size()];
        for (int index = 0; index < categories.size(); index++) {
            SifrantCategory category = categories.get(index);
            // Hidden categories are still offered, marked "(skrita)"; names and categories share
            // indexes, so which maps straight back.
            names[index] = category.isHidden() ? category.getName() + " (skrita)" : category.getName();
        }

        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle("Kategorija")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SifrantCategory category = categories.get(which);
                        askValue("category", category.getId(),
                                "Kategorija " + category.getName(), null, null);
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /** When editing, the value is pre-filled from the given rule and saving replaces it. */
    private void askValue(final String scope, final String target, final String title,
                          final PriceRule editing, final BundleRule editingBundle) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);

        // The radio ids from radio() let check() and checkedId pick out the three kinds.
        final RadioGroup kind = new RadioGroup(activity);
        final RadioButton percent = radio("Popust v %");
        final RadioButton price = radio("Cena z DDV v EUR");
        final RadioButton bundle = radio("Količinska akcija (npr. 2+1)");
        kind.addView(percent);
        kind.addView(price);
        kind.addView(bundle);
        layout.addView(kind);

        final EditText value = new EditText(activity);
        value.setSingleLine(true);
        layout.addView(value);

        // Pay and free quantities sit side by side: width 0 and weight 1 give each half the row.
        final LinearLayout bundleRow = new LinearLayout(activity);
        bundleRow.setOrientation(LinearLayout.HORIZONTAL);
        final EditText payQty = number("Plača (kosov)");
        final EditText freeQty = number("Gratis (kosov)");
        bundleRow.addView(payQty, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bundleRow.addView(freeQty, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(bundleRow);

        // The kind is pre-selected from what is being edited. An action selects the action kind, a
        // fixed price selects price, and anything else, including a new rule, selects percent.
        if (editingBundle != null) {
            kind.check(bundle.getId());
            payQty.setText(String.valueOf(editingBundle.payQty));
            freeQty.setText(String.valueOf(editingBundle.freeQty));
        } else if (editing == null || !editing.isFixedPrice()) {
            kind.check(percent.getId());
            if (editing != null) value.setText(String.valueOf(editing.discountPct));
        } else {
            kind.check(price.getId());
            // The price is shown as "8,50" for 850, the form parseCents reads back on save.
            value.setText(PriceListText.cents(editing.priceCents));
        }
        // Visibility and input type are set by hand here, because the listener is attached only
        // afterwards and the check() calls above do not reach it.
        showFor(bundle.isChecked(), value, bundleRow);
        // A percent takes whole numbers only; a price also allows decimals.
        value.setInputType(inputType(percent.isChecked()));
        value.setSelection(value.getText().length());

        // Switching kind swaps the visible field and its keyboard and clears a stale error; text
        // already typed stays.
        kind.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showFor(checkedId == bundle.getId(), value, bundleRow);
                value.setInputType(inputType(checkedId == percent.getId()));
                value.setError(null);
            }
        });

        // Null listeners here are replaced after showing, so refused input can keep the dialog
        // open.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("Shrani", null)
                .setNegativeButton("Prekliči", null);
        // Delete is offered only when an existing rule or action is being edited.
        boolean editingRule = editing != null || editingBundle != null;
        if (editingRule) dialog.setNeutralButton("Izbriši", null);
        final AlertDialog dialog_ = dialog.create();
        DialogStyle.show(dialog_);

        // An invalid entry returns before dismiss, so the dialog stays open with the field error
        // shown. Editing a price rule into an action still passes editing, so save removes the old
        // rule and adds the action.
        dialog_.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bundle.isChecked()) {
                    BundleRule akcija = bundleRule(scope, target, payQty, freeQty);
                    if (akcija == null) return;
                    save(scope, target, editing, editingBundle, null, akcija);
                } else {
                    PriceRule rule = percent.isChecked()
                            ? percentRule(scope, target, value)
                            : priceRule(scope, target, value);
                    if (rule == null) return;
                    save(scope, target, editing, editingBundle, rule, null);
                }
                dialog_.dismiss();
            }
        });

        if (editingRule) {
            // Passing no new rule and no action makes save only remove the edited entry, then
            // store the list.
            dialog_.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save(scope, target, editing, editingBundle, null, null);
                    dialog_.dismiss();
                }
            });
        }
    }

    private RadioButton radio(String text) {
        RadioButton button = new RadioButton(activity);
        // A generated id keeps each button distinct inside the RadioGroup.
        button.setId(View.generateViewId());
        button.setText(text);
        return button;
    }

    private EditText number(String hint) {
        EditText box = new EditText(activity);
        box.setSingleLine(true);
        box.setHint(hint);
        // TYPE_CLASS_NUMBER has no sign or decimal flag, so the keyboard offers digits only.
        box.setInputType(InputType.TYPE_CLASS_NUMBER);
        return box;
    }

    /**
     * Exactly one of the value field and the quantity row is visible at a time.
     */
    private static void showFor(boolean bundle, View value, View bundleRow) {
        value.setVisibility(bundle ? View.GONE : View.VISIBLE);
        bundleRow.setVisibility(bundle ? View.VISIBLE : View.GONE);
    }

    private static PriceRule percentRule(String scope, String target, EditText value) {
        int discount;
        try {
            // The value is parsed after trimming; "12.5" or empty fails to parse, while 0 and 100
            // are both accepted.
            discount = Integer.parseInt(value.getText().toString().trim());
        } catch (NumberFormatException e) {
            value.setError("Vpišite celo število od 0 do 100.");
            return null;
        }
        if (discount < 0 || discount > 100) {
            value.setError("Vpišite celo število od 0 do 100.");
            return null;
        }
        return PriceRule.discount(scope, target, discount);
    }

    private static PriceRule priceRule(String scope, String target, EditText value) {
        // Unreadable, blank or negative amounts are refused by parseCents.
        Long cents = PriceListText.parseCents(value.getText().toString());
        if (cents == null) {
            value.setError("Vpišite ceno, npr. 8,50.");
            return null;
        }
        return PriceRule.fixedPrice(scope, target, cents);
    }

    private static BundleRule bundleRule(String scope, String target,
                                         EditText payQty, EditText freeQty) {
        // Both fields are checked before returning, so both can show their errors at once.
        Integer pays = wholeAtLeastOne(payQty);
        Integer gift = wholeAtLeastOne(freeQty);
        if (pays == null || gift == null) return null;
        return BundleRule.of(scope, target, pays, gift);
    }

    private static Integer wholeAtLeastOne(EditText field) {
        try {
            int amount = Integer.parseInt(field.getText().toString().trim());
            // Accepts 1 to 999; any other number gets the same error as text that cannot be
            // parsed.
            if (amount >= 1 && amount <= 999) return amount;
        } catch (NumberFormatException ignored) {
            // shown as an error below
        }
        field.setError("Vpišite celo število, vsaj 1.");
        return null;
    }

    private void save(String scope, String target, PriceRule editing, BundleRule editingBundle,
                      PriceRule rule, BundleRule bundle) {
        // If the list no longer exists, nothing is stored and onChanged does not run, although the
        // caller still dismisses the dialog.
        PriceList list = PriceLists.find(listId);
        if (list == null) return;

        // Old entries are found by scope and target through ruleFor and bundleFor, not by the
        // object the dialog was opened with.
        if (editing != null) list.rules().remove(list.ruleFor(scope, target));
        if (editingBundle != null) list.bundles().remove(list.bundleFor(scope, target));

        // One price rule per scope and target: any existing one is replaced. A rule and an action
        // for the same target can live side by side.
        if (rule != null) {
            list.rules().remove(list.ruleFor(scope, target));
            list.rules().add(rule);
        }
        if (bundle != null) {
            list.bundles().remove(list.bundleFor(scope, target));
            list.bundles().add(bundle);
        }

        // The list is stored before onChanged runs, so the caller redraws from saved data.
        PriceLists.put(list);
        onChanged.run();
    }

    /**
     * Percent allows digits only; a price also allows a decimal separator.
     */
    private static int inputType(boolean percent) {
        return percent
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
