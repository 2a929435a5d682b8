/*
 * Kiosk settings screen built from cards whose values are stored as persistent strings under
 * `kioskcfg_*` keys; card subtitles are recomputed through `refresh` after each change. Picture
 * editing runs as a chain of dialogs: a category, article or welcome-picture list leads to
 * `pictureActions`, then to `choosePicture`, which remembers the target in the pending fields and
 * opens the system picker. `onActivityResult` takes that target, and `runChange` uploads or
 * removes the picture on a background executor before refreshing. The pending target survives
 * activity recreation through the saved state, and leaving the screen starts a background picture
 * sync.
 */
package si.valrinia.POS_local.kiosk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.SessionGuard;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.common.cards.settings.StoredChoice;
import si.valrinia.POS_local.common.cards.settings.StoredText;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.till.TillCatalogue;

/**
 * Settings screen for the kiosk: order number range, screen texts, upsell
 * categories, pictures and testing options.
 */
public class KioskNastavitveActivity extends CardMenuActivity {

    /**
     * Values are trimmed, and an empty value raises no problem, so a field can be cleared. Any
     * integer of 1 or more passes. "0" or "-3" gets the greater-than-zero message, while "abc" or
     * a number too large for an int gets the whole-number message.
     */
    private static final si.valrinia.POS_local.common.cards.settings.StoredText.Check WHOLE_NUMBER =
            new si.valrinia.POS_local.common.cards.settings.StoredText.Check() {
                @Override public String normalise(String typed) {
                    return typed == null ? "" : typed.trim();
                }

                @Override public String problem(String value) {
                    if (value.isEmpty()) {
                        return null;
                    }
                try {
                    if (Integer.parseInt(value) >= 1) {
                        return null;
                    }
                    return "Vpi\u0161ite \u0161tevilo, ve\u010dje od 0.";
                } catch (NumberFormatException e) {
                    return "Vpi\u0161ite celo \u0161tevilo.";
                }
            }
        };

    /**
     * Accepts any text after trimming; null becomes empty.
     */
    private static final si.valrinia.POS_local.common.cards.settings.StoredText.Check FREE_TEXT =
            new si.valrinia.POS_local.common.cards.settings.StoredText.Check() {
                @Override public String normalise(String typed) {
                    return typed == null ? "" : typed.trim();
                }

                @Override public String problem(String value) {
                    return null;
                }
            };

    @Override
    protected String screenTitle() {
        return "Nastavitve kioska";
    }

    @Override
    protected List<CardItem> cards() {
        List<CardItem> cards = new ArrayList<>();

        List<CardItem> numbers = new ArrayList<>();
        // Both ends of the order-number range are shown with `KioskNumberRange`'s defaults and
        // validated by `WHOLE_NUMBER`; `this::refresh` redraws the cards once a value is saved.
        numbers.add(StoredText.checked(this, "Od", "kioskcfg_number_from", 2,
                String.valueOf(KioskNumberRange.DEFAULT_FROM), WHOLE_NUMBER, this::refresh));
        numbers.add(StoredText.checked(this, "Do", "kioskcfg_number_to", 2,
                String.valueOf(KioskNumberRange.DEFAULT_TO), WHOLE_NUMBER, this::refresh));
        cards.add(CardItem.group("\u0160tevilke naro\u010dil", numbers));

        List<CardItem> screen = new ArrayList<>();
        screen.add(StoredText.checked(this, "Pozdrav na za\u010detnem zaslonu",
                "kioskcfg_welcome", 1, KioskSettings.welcome(), FREE_TEXT, this::refresh));
        screen.add(StoredText.checked(this, "Preklic neaktivnega naro\u010dila (sekunde)",
                "kioskcfg_idle_seconds", 2,
                String.valueOf(KioskSettings.idleSeconds()), WHOLE_NUMBER, this::refresh));
        cards.add(CardItem.group("Zaslon", screen));

        List<CardItem> upsell = new ArrayList<>();
        upsell.add(StoredChoice.toggle("Ponudi dodatke",
                "kioskcfg_upsell", "NE", "DA", false));
        // The two category lists are edited with the same multi-choice dialog and differ only in
        // their storage key.
        upsell.add(categoriesCard("Po izbiri iz kategorij", "kioskcfg_upsell_triggers"));
        upsell.add(categoriesCard("Ponudi iz kategorij", "kioskcfg_upsell_suggests"));
        cards.add(CardItem.group("Ponudba dodatkov", upsell));

        List<CardItem> pictures = new ArrayList<>();
        // Subtitles are passed as method references, so the picture counts are recomputed each
        // time the cards are drawn.
        pictures.add(CardItem.does("Slike kategorij", this::pickCategoryForPicture)
                .withSubtitle(this::categoryPictureCount));
        pictures.add(CardItem.does("Slike artiklov", this::pickArticleCategory)
                .withSubtitle(this::articlePictureCount));
        pictures.add(CardItem.does("Pozdravne slike", this::manageWelcomePictures)
                .withSubtitle(this::welcomePictureCount));
        cards.add(CardItem.group("Slike", pictures));

        List<CardItem> testing = new ArrayList<>();
        testing.add(StoredChoice.toggle("Kartica brez terminala",
                "kioskcfg_test_card", "NE", "DA", false));
        cards.add(CardItem.group("Testiranje", testing));

        return cards;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the session is missing the activity is redirected and the saved picture target is
        // not restored.
        if (SessionGuard.redirectToEntryIfSessionMissing(this)) {
            return;
        }
        // Opening the picker can lead to the activity being recreated. Without restoring these
        // fields, `onActivityResult` would find no target and drop the chosen picture.
        if (savedInstanceState != null) {
            pendingKind = savedInstanceState.getString(STATE_KIND);
            pendingKey = savedInstanceState.getString(STATE_KEY);
            pendingLabel = savedInstanceState.getString(STATE_LABEL);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_KIND, pendingKind);
        outState.putString(STATE_KEY, pendingKey);
        outState.putString(STATE_LABEL, pendingLabel);
    }

    /*
     * When the screen is closed, the pictures are synchronised in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing activity syncs; an ordinary pause, such as opening the picker, does
        // not.
        if (isFinishing()) {
            KioskImageStore.syncInBackground(this);
        }
    }

    private KioskImages images() {
        return KioskImages.get(this);
    }

    /* --------------------------- napisi kartic -------------------------- */

    private String categoryPictureCount() {
        List<KioskMenu.Category> categories = KioskMenu.categories();
        int withPicture = 0;
        for (KioskMenu.Category category : categories) {
            // A category counts as having a picture when the image lookup by its key returns a
            // file.
            if (images().category(category.key) != null) {
                withPicture++;
            }
        }
        return withPicture + " od " + categories.size() + " kategorij ima sliko";
    }

    private String articlePictureCount() {
        int withPicture = 0;
        int articles = 0;
        for (KioskMenu.Category category : KioskMenu.categories()) {
            for (KioskMenu.Tile tile : category.tiles) {
                // Counts every tile in every category, so an article shown in two categories is
                // counted twice.
                articles++;
                // Articles are looked up by `TillCatalogue.sifraOf(tile.code)`, the same key that
                // `pickArticle` passes on for uploads.
                if (images().article(TillCatalogue.sifraOf(tile.code)) != null) {
                    withPicture++;
                }
            }
        }
        return withPicture + " od " + articles + " artiklov ima sliko";
    }

    private String welcomePictureCount() {
        int count = images().welcome().size();
        // Zero pictures gets its own wording instead of "Slik: 0".
        if (count == 0) {
            return "Ni slik - za\u010detni zaslon je enobarven";
        }
        return "Slik: " + count;
    }

    /* ------------------------------ izbira ----------------------------- */

    private void pickCategoryForPicture() {
        List<KioskMenu.Category> categories = KioskMenu.categories();
        // With an empty menu there is nothing to pick, so a message replaces the list.
        if (categories.isEmpty()) {
            say("Slike kategorij",
                    "Meni nima kategorij. Kategorije se urejajo na blagajni.");
            return;
        }
        String[] labels = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            KioskMenu.Category category = categories.get(i);
            // Labels are built in category order, so the tapped index `which` maps straight back
            // into `categories`.
            labels[i] = marked(category.name, images().category(category.key) != null);
        }
        new AlertDialog.Builder(this)
                .setTitle("Slike kategorij")
                .setItems(labels, (dialog, which) -> {
                    KioskMenu.Category category = categories.get(which);
                    // Category pictures use the kind "kat" and the category key as their slot.
                    pictureActions("kat", category.key, category.name);
                })
                .setNegativeButton("Zapri", null)
                .show();
    }

    private void pickArticleCategory() {
        List<KioskMenu.Category> categories = KioskMenu.categories();
        if (categories.isEmpty()) {
            say("Slike artiklov",
                    "Meni nima artiklov. Artikli na zaslonu se urejajo na blagajni.");
            return;
        }
        String[] labels = new String[categories.size()];
        // Labels are plain names here; the picture marks are shown one level down, on the
        // articles.
        for (int i = 0; i < categories.size(); i++) {
            labels[i] = categories.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle("Slike artiklov - kategorija")
                .setItems(labels, (dialog, which) -> pickArticle(categories.get(which)))
                .setNegativeButton("Zapri", null)
                .show();
    }

    private void pickArticle(KioskMenu.Category category) {
        List<KioskMenu.Tile> tiles = category.tiles;
        String[] labels = new String[tiles.size()];
        for (int i = 0; i < tiles.size(); i++) {
            KioskMenu.Tile tile = tiles.get(i);
            labels[i] = marked(tile.name,
                    images().article(TillCatalogue.sifraOf(tile.code)) != null);
        }
        new AlertDialog.Builder(this)
                .setTitle(category.name)
                .setItems(labels, (dialog, which) -> {
                    KioskMenu.Tile tile = tiles.get(which);
                    // Article pictures use the kind "art" with the catalogue code as their slot
                    // and the tile name as the label.
                    pictureActions("art",
                            TillCatalogue.sifraOf(tile.code), tile.name);
                })
                .setNegativeButton("Nazaj", (dialog, which) -> pickArticleCategory())
                .show();
    }

    private void manageWelcomePictures() {
        List<File> welcome = images().welcome();

        // One extra label for adding a picture goes after the existing ones. With two pictures the
        // labels are "Slika 1", "Slika 2" and "+ Dodaj sliko", and index 2 means add.
        String[] labels = new String[welcome.size() + 1];
        for (int i = 0; i < welcome.size(); i++) {
            labels[i] = "Slika " + (i + 1);
        }
        labels[welcome.size()] = "+ Dodaj sliko";

        new AlertDialog.Builder(this)
                .setTitle("Pozdravne slike")
                .setItems(labels, (dialog, which) -> {
                    if (which == welcome.size()) {
                        // A new welcome picture has no number yet, so it starts with the
                        // placeholder key `KEY_NEXT_WELCOME`; `onActivityResult` replaces it with
                        // a real number.
                        choosePicture("pozdrav", KEY_NEXT_WELCOME, null);
                        return;
                    }
                    KioskImageNames.Name name =
                            KioskImageNames.parse(welcome.get(which).getName());
                    // A file whose name `KioskImageNames.parse` cannot read is listed but does
                    // nothing when tapped.
                    if (name != null) {
                        pictureActions("pozdrav", name.key, labels[which]);
                    }
                })
                .setNegativeButton("Zapri", null)
                .show();
    }

    private static String marked(String label, boolean hasPicture) {
        return hasPicture ? label + "  \u2022 ima sliko" : label;
    }

    private void pictureActions(String kind, String key, String label) {
        // The kind decides where an existing picture is looked up: "pozdrav" searches the welcome
        // files by key, "kat" uses the category store, and anything else uses the article store.
        File existing = "pozdrav".equals(kind) ? welcomeFile(key)
                : "kat".equals(kind) ? images().category(key)
                : images().article(key);

        /* Pozdravne slike se nalozijo brez oznake. */
        String name = "pozdrav".equals(kind) ? null : label;

        // Without an existing picture the picker opens directly; otherwise the user chooses
        // between replacing and removing it.
        if (existing == null) {
            choosePicture(kind, key, name);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(label)
                .setItems(new String[]{"Zamenjaj sliko", "Odstrani sliko"}, (d, which) -> {
                    if (which == 0) {
                        choosePicture(kind, key, name);
                    } else {
                        confirmRemove(kind, key, label);
                    }
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    private File welcomeFile(String key) {
        // Linear scan over the welcome files, matching on the key parsed from each file name.
        for (File file : images().welcome()) {
            KioskImageNames.Name name = KioskImageNames.parse(file.getName());
            if (name != null && name.key.equals(key)) {
                return file;
            }
        }
        return null;
    }

    private void confirmRemove(String kind, String key, String label) {
        new AlertDialog.Builder(this)
                .setTitle("Odstrani sliko")
                .setMessage("Slika \"" + label + "\" bo odstranjena z vseh kioskov.")
                .setPositiveButton("Odstrani", (d, which) ->
                        runChange("Odstranjujem sliko ...", () ->
                                KioskImageStore.remove(this,
                                        DataAccessorSingleton.getInstance(), kind, key)))
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /* --------------------------- nalozi sliki --------------------------- */

    /** Request code of the system document picker. */
    private static final int REQUEST_PICTURE = 4701;

    /**
     * Placeholder slot for a welcome picture that has no number yet.
     */
    private static final String KEY_NEXT_WELCOME = "next";
    /**
     * Bundle keys under which the pending picture target is saved across recreation.
     */
    private static final String STATE_KIND = "kiosk_picture_kind";
    private static final String STATE_KEY = "kiosk_picture_key";
    private static final String STATE_LABEL = "kiosk_picture_label";

    /**
     * Target of the picture being picked, set by `choosePicture` and consumed by
     * `onActivityResult`; a null label means the picture is uploaded without one.
     */
    private String pendingKind;
    private String pendingKey;
    private String pendingLabel;

    private void choosePicture(String kind, String key, String label) {
        pendingKind = kind;
        pendingKey = key;
        pendingLabel = label;

        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        try {
            // If no app can handle the request, only a message is shown and the pending fields
            // stay set until the next result arrives.
            startActivityForResult(pick, REQUEST_PICTURE);
        } catch (ActivityNotFoundException e) {
            say("Izbira slike", "Na tej napravi ni aplikacije za izbiro datotek.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, or arriving while the activity is closing, are ignored and
        // leave the pending target untouched.
        if (requestCode != REQUEST_PICTURE || isFinishing()) {
            return;
        }

        String kind = pendingKind;
        String key = pendingKey;
        String label = pendingLabel;
        // The target is cleared before the checks, so a cancelled pick cannot leave a stale target
        // for a later result.
        pendingKind = pendingKey = pendingLabel = null;

        // A cancelled pick, a missing URI or a lost target ends here without uploading anything.
        if (resultCode != RESULT_OK || data == null || data.getData() == null
                || kind == null || key == null) {
            return;
        }
        Uri uri = data.getData();
        // The application context is captured because the background work may outlive this
        // activity.
        Context app = getApplicationContext();
        runChange("Nalagam sliko ...", () -> {
            String slot = key;
            // Scaling to JPEG happens inside the background change, not on the UI thread.
            byte[] picture = KioskImageScaler.jpegFrom(app.getContentResolver(), uri, kind);

            IDataAccessor data2 = DataAccessorSingleton.getInstance();
            // A new welcome picture takes the next free number among stored and cached names.
            if (KEY_NEXT_WELCOME.equals(slot)) {
                // A null listing is treated as no stored names. Adding the locally cached names
                // keeps a number that exists only in the cache from being reused.
                List<String> taken = KioskImageStore.list(data2);
                if (taken == null) {
                    taken = new ArrayList<>();
                }
                taken.addAll(KioskImageStore.cachedNames(app));
                slot = String.valueOf(KioskImageNames.nextWelcomeNumber(taken));
            }

            // `slot` is the original key, or the freshly chosen welcome number when the key was
            // the placeholder.
            KioskImageStore.upload(app, data2, kind, slot, label, picture);
        });
    }

    /**
     * Runs a picture change in the background behind a progress dialog, then
     * reports the outcome and refreshes the cards.
     */
    private void runChange(String working, Change change) {
        // The dialog cannot be cancelled, so no further card taps reach the screen until the
        // change reports back.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(working)
                .setCancelable(false)
                .show();
        KioskImageStore.execute(() -> {
            String problem = null;
            try {
                // Any `Throwable` is caught, and its message, or its simple class name when the
                // message is null, becomes the error text shown to the user.
                change.run();
            } catch (Throwable thrown) {
                problem = thrown.getMessage() == null ? thrown.getClass().getSimpleName()
                        : thrown.getMessage();
            }
            String failure = problem;
            // The result is handled on the UI thread. If the activity is closing or already
            // destroyed, the dialog, message and refresh are all skipped.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                if (failure != null) {
                    say("Slike", failure);
                } else {
                    Toast.makeText(this, "Shranjeno", Toast.LENGTH_SHORT).show();
                }
                refresh();
            });
        });
    }

    /**
     * Like `Runnable`, but able to throw checked exceptions so that `runChange` can report them.
     */
    private interface Change {
        void run() throws Exception;
    }

    private void say(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("V redu", null)
                .show();
    }

    private CardItem categoriesCard(String title, String key) {
        return CardItem.does(title, () -> pickCategories(title, key))
                .withSubtitle(() -> {
                    // The subtitle shows the stored category names joined with ", ", or "Ni
                    // izbrano" when none are stored.
                    List<String> chosen = KioskUpsellRule.split(GPersistentString.Get(key));
                    if (chosen.isEmpty()) {
                        return "Ni izbrano";
                    }
                    return TextUtils.join(", ", chosen);
                });
    }

    private void pickCategories(String title, String key) {
        List<String> names = KioskMenu.categoryNames();
        if (names.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage("Meni nima kategorij. Kategorije se urejajo na blagajni.")
                    .setPositiveButton("V redu", null)
                    .show();
            return;
        }
        // The checkboxes start from the stored choice. A stored name that is no longer a menu
        // category has no checkbox, so it is dropped on the next save.
        final List<String> chosen = KioskUpsellRule.split(GPersistentString.Get(key));
        final boolean[] picked = new boolean[names.size()];
        for (int i = 0; i < names.size(); i++) {
            picked[i] = chosen.contains(names.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMultiChoiceItems(names.toArray(new String[0]), picked,
                        (dialog, which, isChecked) -> picked[which] = isChecked)
                .setPositiveButton("Shrani", (dialog, which) -> {
                    List<String> selected = new ArrayList<>();
                    for (int i = 0; i < names.size(); i++) {
                        if (picked[i]) {
                            selected.add(names.get(i));
                        }
                    }
                    // Stores the selection in menu order and then redraws the card subtitles.
                    GPersistentString.Set(key, KioskUpsellRule.join(selected));
                    refresh();
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }
}
