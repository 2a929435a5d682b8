/*
 * Imports articles from an .xlsx spreadsheet and saves a blank import template. A sheet comes
 * either from the server, downloaded as base64, or from the system document picker; both paths
 * read it on a background thread and hand the stream to analyse, which builds an ArticleImportPlan
 * against a snapshot of the current store. The plan is shown in confirm, and runImport writes only
 * after the user presses Uvozi. Every background thread opens its work under a progress dialog and
 * ends in runOnUiThread, which closes that dialog and shows a message. onActivityResult uses the
 * two request codes to route picker results to template saving or to reading.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ChoiceDialog;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.DocumentName;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.ArticleColumn;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.ArticleImportPlan;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.ArticleImportTemplate;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.XlsxReader;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.XlsxRow;

/**
 * Importing the article sifrant from an .xlsx spreadsheet.
 *
 * Importing only adds and updates: a code that exists is updated, a code that
 * does not exist is added.
 *
 * You pick the file and then look at what will happen; nothing is written
 * until you agree. The confirmation shows how many articles will be added,
 * changed and left unchanged, and lists the rows that will be skipped.
 */
public class UvozArtiklovActivity extends CardMenuActivity {

    /** Picking a file to import. */
    private static final int REQUEST_SHEET = 7401;

    /** Saving the template somewhere. */
    private static final int REQUEST_SAVE_TEMPLATE = 7402;

    /** MIME type of the saved template. */
    private static final String XLSX_MIME =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Override protected String screenTitle() { return "Uvoz artiklov iz Excela"; }

    @Override protected List<CardItem> cards() {
        List<CardItem> cards = new ArrayList<CardItem>();

        List<CardItem> import_ = new ArrayList<CardItem>();
        // The server source is offered only when Flavours.birobox() returns false; the device
        // picker is always offered.
        if (!Flavours.birobox()) {
            import_.add(CardItem.does("Z Valrinia strežnika", new Runnable() {
                @Override public void run() { chooseOnServer(); }
            }).withSubtitle("Datoteke .xlsx v mapi stranke na strežniku"));
        }
        import_.add(CardItem.does("Iz naprave", new Runnable() {
            @Override public void run() { openFilePicker(); }
        }).withSubtitle("Datoteka v napravi, na USB ključu ali v oblaku"));
        cards.add(CardItem.group("Uvozi datoteko", import_));

        List<CardItem> template = new ArrayList<CardItem>();
        template.add(CardItem.does("Shrani predlogo", new Runnable() {
            @Override public void run() { saveTemplate(); }
        }).withSubtitle("Datoteka uvoz_artiklov.xlsx s stolpci, primeri in navodili"));
        template.add(CardItem.does("Stolpci", new Runnable() {
            // The subtitle lists the captions; tapping the card shows the longer help with the
            // rules for each column.
            @Override public void run() { say("STOLPCI", columnsHelp()); }
        }).withSubtitle(columnCaptions()));
        cards.add(CardItem.group("Predloga", template));

        return cards;
    }

    // --- where the file comes from -----------------------------------------

    /** Lists the .xlsx files on the server. */
    private void chooseOnServer() {
        // The progress dialog opens here on the UI thread, and every outcome of the thread below
        // closes it inside runOnUiThread.
        ApplicationStatusDisplayer.progressOpen(this, "Nalagam", "Iščem datoteke...");
        new Thread(new Runnable() {
            @Override public void run() {
                final List<String> found = new ArrayList<String>();
                Exception failure = null;
                try {
                    IDataAccessor client = DataAccessorSingleton.getInstance();
                    // A missing accessor is thrown like any other failure, so it ends in the same
                    // generic connection message; the exception text is not shown.
                    if (client == null) throw new IllegalStateException(
                            "Ni povezave s strežnikom.");

                    // The results are filtered again by a case-insensitive suffix check, so
                    // "Cenik.XLSX" is kept while null entries and other extensions are dropped.
                    List listed = client.Search("", ".xlsx");
                    if (listed != null) {
                        for (String path : (List<String>) listed) {
                            // Keep only .xlsx files.
                            if (path != null && path.toLowerCase(
                                    Locale.ROOT).endsWith(".xlsx")) {
                                found.add(path);
                            }
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                }

                // failure is reassigned in the catch and so cannot be captured by the inner
                // Runnable; this final copy can.
                final Exception error = failure;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ApplicationStatusDisplayer.progressClose();
                        if (error != null) {
                            say("NAPAKA", "Seznama datotek ni bilo mogoče prebrati. "
                                    + "Preverite internetno povezavo.");
                        } else if (found.isEmpty()) {
                            say("UVOZ ARTIKLOV", "V mapi na strežniku ni datotek .xlsx.");
                        } else {
                            offerServerFiles(found);
                        }
                    }
                });
            }
        }).start();
    }

    /** Lets the user pick one of the files, with its folder underneath it. */
    private void offerServerFiles(final List<String> files) {
        // Backslashes are turned into slashes before splitting, so "stranka\cenik.xlsx" gives the
        // name "cenik.xlsx" with the folder "stranka", while a bare "cenik.xlsx" gives a null
        // folder.
        String[] names = new String[files.size()];
        String[] families = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            String path = files.get(i).replace('\\', '/');
            int slash = path.lastIndexOf('/');
            names[i] = slash < 0 ? path : path.substring(slash + 1);
            families[i] = slash < 0 ? null : path.substring(0, slash);
        }
        ChoiceDialog.show(this, "Izberite datoteko", names, families, "Naprej",
                new ChoiceDialog.Chosen() {
                    @Override public void chosen(int index) {
                        // The full server path is downloaded; the short name is used only in
                        // progress text and as the label in the confirmation.
                        downloadAndRead(files.get(index), names[index]);
                    }
                });
    }

    private void downloadAndRead(final String path, final String name) {
        ApplicationStatusDisplayer.progressOpen(this, "Nalagam", "Prenašam " + name + "...");
        new Thread(new Runnable() {
            @Override public void run() {
                final byte[] bytes;
                try {
                    // A failure either to download or to decode the base64 text lands in the same
                    // catch and is reported through failOnUiThread.
                    String base64 = DataAccessorSingleton.getInstance().DownloadBase64(path);
                    bytes = Base64.decode(base64, Base64.DEFAULT);
                } catch (Exception e) {
                    failOnUiThread("Datoteke ni bilo mogoče prenesti: " + e.getMessage());
                    return;
                }
                // analyse runs on this same background thread and takes over closing the progress
                // dialog.
                analyse(new ByteArrayInputStream(bytes), name);
            }
        }).start();
    }

    /** The system picker, accepting any file type. */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; a file that is not a spreadsheet is caught later, when
        // analyse fails to read it.
        intent.setType("*/*");
        try {
            startActivityForResult(intent, REQUEST_SHEET);
        } catch (ActivityNotFoundException e) {
            say("NAPAKA", "Na napravi ni brskalnika datotek.");
        }
    }

    private void saveTemplate() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The created document gets the xlsx MIME type and a suggested name the user can change in
        // the picker.
        intent.setType(XLSX_MIME);
        intent.putExtra(Intent.EXTRA_TITLE, "uvoz_artiklov.xlsx");
        try {
            startActivityForResult(intent, REQUEST_SAVE_TEMPLATE);
        } catch (ActivityNotFoundException e) {
            say("NAPAKA", "Na napravi ni brskalnika datotek.");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns quietly, without a message.
        if (resultCode != RESULT_OK) return;
        // Results for any other request code are left to the superclass call above.
        if (requestCode != REQUEST_SHEET && requestCode != REQUEST_SAVE_TEMPLATE) return;

        final Uri picked = data == null ? null : data.getData();
        if (picked == null) {
            say("NAPAKA", "Datoteke ni bilo mogoče odpreti.");
            return;
        }

        // The template is written straight away on the UI thread, unlike a picked sheet, which is
        // read on a background thread.
        if (requestCode == REQUEST_SAVE_TEMPLATE) {
            writeTemplate(picked);
            return;
        }

        final String name = DocumentName.of(this, picked);
        // When no display name can be found, the label falls back to a generic phrase so the
        // progress text and the confirmation still read sensibly.
        final String label = name.isEmpty() ? "izbrana datoteka" : name;

        // The file is read off the UI thread.
        ApplicationStatusDisplayer.progressOpen(this, "Nalagam",
                "Berem " + label + "...");
        new Thread(new Runnable() {
            @Override public void run() {
                InputStream in;
                try {
                    in = getContentResolver().openInputStream(picked);
                    // A null stream is turned into an exception so it follows the same failure
                    // message as an open that throws.
                    if (in == null) throw new IOException("ni vsebine");
                } catch (Exception e) {
                    failOnUiThread("Datoteke ni bilo mogoče odpreti: " + e.getMessage());
                    return;
                }
                analyse(in, label);
            }
        }).start();
    }

    private void writeTemplate(Uri uri) {
        OutputStream out = null;
        try {
            // Mode "wt" truncates the target, so overwriting a larger existing file leaves none of
            // its old bytes behind.
            out = getContentResolver().openOutputStream(uri, "wt");
            if (out == null) throw new IOException("ni mogoče pisati");
            ArticleImportTemplate.write(out);
            say("PREDLOGA", "Predloga je shranjena. Izpolnite list Artikli in ga uvozite.");
        } catch (Exception e) {
            say("NAPAKA", "Predloge ni bilo mogoče shraniti: " + e.getMessage());
        } finally {
            // The stream is closed on success and on failure; an error while closing is ignored
            // because the outcome has already been reported.
            if (out != null) try { out.close(); } catch (IOException ignored) {}
        }
    }

    // --- reading and planning ----------------------------------------------

    private void analyse(InputStream in, final String label) {
        final ArticleImportPlan plan;
        try {
            List<XlsxRow> rows;
            try {
                // The inner try closes the stream when reading throws and then rethrows, so the
                // outer catch still reports the failure; after a successful read the stream is
                // closed below.
                rows = XlsxReader.readFirstSheet(in);
            } catch (Throwable t) {
                in.close();
                throw t;
            }
            in.close();
            // The catalogue snapshot is taken on this thread, after the sheet has been read, so
            // the plan compares against the store as it is at this moment.
            plan = ArticleImportPlan.of(rows, catalogue());
        } catch (Exception e) {
            String reason = e.getMessage();
            // An exception without a message is treated as an unreadable file and gets the advice
            // to save it as .xlsx; any message from the reader or the plan is shown unchanged.
            if (reason == null) {
                reason = "Datoteka ni v obliki .xlsx. V Excelu jo shranite "
                        + "kot \"Excelov delovni zvezek (*.xlsx)\" in poskusite znova.";
            }
            failOnUiThread(reason);
            return;
        }

        runOnUiThread(new Runnable() {
            @Override public void run() {
                ApplicationStatusDisplayer.progressClose();
                // A fatal problem in the plan ends here with a plain message, before any counts
                // are shown or an import is offered.
                if (plan.getFatal() != null) {
                    say("UVOZ ARTIKLOV", plan.getFatal());
                    return;
                }
                confirm(plan, label);
            }
        });
    }

    /**
     * A snapshot of what the sifrant holds, taken on the reading thread.
     *
     * Everything the plan needs is answered here once instead of being asked
     * row by row: one pass over the store, one query to the order store.
     */
    private ArticleImportPlan.Catalogue catalogue() {
        // Codes sold this year are fetched once, so nameLocked can answer from a set lookup
        // instead of querying for each row.
        final Set<String> sold = OrderStore.Factory.getStore(this).articleCodesSoldThisYear();
        final SifrantLocks locks = SifrantLocks.current();
        final Map<String, ArticleRecord> byCode = new HashMap<String, ArticleRecord>();
        final Map<String, ArticleRecord> byBarcode = new HashMap<String, ArticleRecord>();

        // Codes and barcodes are trimmed and empty ones are skipped; when two articles share a
        // code or a barcode, the first one returned by getAll wins. Lookups are exact, so a key
        // matches only the trimmed stored value.
        for (ArticleRecord article : store().getAll()) {
            String code = article.getCode().trim();
            if (!code.isEmpty() && !byCode.containsKey(code)) byCode.put(code, article);
            String barcode = article.getBarcode().trim();
            if (!barcode.isEmpty() && !byBarcode.containsKey(barcode)) byBarcode.put(barcode, article);
        }

        return new ArticleImportPlan.Catalogue() {
            @Override public ArticleRecord byCode(String code) { return byCode.get(code); }
            @Override public ArticleRecord byBarcode(String code) { return byBarcode.get(code); }
            // The lock decision is passed whether the article's trimmed code appears in this
            // year's sales, and nameLocked returns the negation of canRenameArticle.
            @Override public boolean nameLocked(ArticleRecord article) {
                return !locks.canRenameArticle(sold.contains(article.getCode().trim()));
            }
        };
    }

    // --- confirming and importing ------------------------------------------

    private void confirm(final ArticleImportPlan plan, String label) {
        StringBuilder m = new StringBuilder();
        m.append("Datoteka: ").append(label).append("\n\n");
        // The three counts come straight from the plan's lists; skipped rows are counted
        // separately below.
        m.append("Novi artikli: ").append(plan.getAdded().size()).append("\n");
        m.append("Spremenjeni artikli: ").append(plan.getChanged().size()).append("\n");
        m.append("Nespremenjeni artikli: ").append(plan.getUnchanged().size()).append("\n");

        List<String> rejected = plan.getErrors();
        if (!rejected.isEmpty()) {
            m.append("Vrstice z napako: ").append(rejected.size())
                    .append(" (ne bodo uvožene)\n\n");
            // At most ERRORS_SHOWN rows are listed; with 45 rejected rows, the first 30 appear and
            // the line "... in še 15" follows.
            for (int i = 0; i < rejected.size() && i < ERRORS_SHOWN; i++) {
                m.append(rejected.get(i)).append("\n");
            }
            if (rejected.size() > ERRORS_SHOWN) {
                m.append("... in še ").append(rejected.size() - ERRORS_SHOWN).append("\n");
            }
        }

        // With nothing to add or change, the counts and errors are shown in a plain dialog that
        // offers no import button.
        if (!plan.hasWork()) {
            say("UVOZ ARTIKLOV", m.append("\nV datoteki ni artiklov za uvoz.").toString());
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("UVOZ ARTIKLOV")
                .setMessage(m.toString())
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Uvozi", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The confirmation is dismissed before the import starts, so it is not
                        // left behind the progress dialog.
                        d.dismiss();
                        runImport(plan);
                    }
                })
                .create();
        DialogStyle.show(dialog);
    }

    private void runImport(final ArticleImportPlan plan) {
        ApplicationStatusDisplayer.progressOpen(this, "Prosimo počakajte...", "Uvažam artikle");
        new Thread(new Runnable() {
            @Override public void run() {
                // categoriesMade is assigned once inside the try, so the summary Runnable can
                // capture it.
                final int categoriesMade;
                try {
                    List<ArticleRecord> added = new ArrayList<ArticleRecord>();
                    // Only the article records from added and changed entries reach the store;
                    // unchanged entries are not written.
                    for (ArticleImportPlan.Entry entry : plan.getAdded()) added.add(entry.article);

                    List<ArticleRecord> changed = new ArrayList<ArticleRecord>();
                    for (ArticleImportPlan.Entry entry : plan.getChanged()) changed.add(entry.article);

                    store().importArticles(added, changed);

                    List<TouchscreenSifrantEditor.Placement> placements =
                            new ArrayList<TouchscreenSifrantEditor.Placement>();
                    // Placements are built for every entry that plan.getAll returns. Each one
                    // carries the new name and the existing record's name, or an empty string for
                    // a new article, plus the category from the sheet.
                    for (ArticleImportPlan.Entry entry : plan.getAll()) {
                        placements.add(new TouchscreenSifrantEditor.Placement(
                                entry.article.getCode(),
                                entry.article.getName(),
                                entry.existing == null ? "" : entry.existing.getName(),
                                entry.category));
                    }
                    // The returned number of newly created categories appears in the summary only
                    // when it is above zero.
                    categoriesMade = TouchscreenSifrantEditor.placeImported(placements);

                    // Reload the article sifrant so the imported articles are found.
                    if (EntryActivity.fetchAndStoreSifrant != null) {
                        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
                    }
                } catch (Exception e) {
                    failOnUiThread("Uvoz ni uspel: " + e.getMessage());
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ApplicationStatusDisplayer.progressClose();
                        StringBuilder m = new StringBuilder();
                        // The summary repeats the plan's counts; it does not use a count reported
                        // back by the store.
                        m.append("Dodanih artiklov: ").append(plan.getAdded().size());
                        m.append("\nPosodobljenih artiklov: ").append(plan.getChanged().size());
                        if (categoriesMade > 0) {
                            m.append("\nNovih kategorij: ").append(categoriesMade);
                        }
                        if (!plan.getErrors().isEmpty()) {
                            m.append("\nIzpuščenih vrstic: ").append(plan.getErrors().size());
                        }
                        say("UVOZ KONČAN", m.toString());
                    }
                });
            }
        }).start();
    }

    /**
     * The store is looked up through its factory on every call, on whichever thread calls it.
     */
    private ArticleStore store() { return ArticleStore.Factory.getStore(this); }

    // --- text ---------------------------------------------------------------

    /** How many rejected rows are listed in the confirmation. */
    private static final int ERRORS_SHOWN = 30;

    /**
     * The captions are joined with ", " in the order ArticleColumn declares them, so that order
     * sets the subtitle.
     */
    private static String columnCaptions() {
        StringBuilder out = new StringBuilder();
        for (ArticleColumn column : ArticleColumn.values()) {
            if (out.length() > 0) out.append(", ");
            out.append(column.caption);
        }
        return out.toString();
    }

    private static String columnsHelp() {
        // The column names in the help come from the ArticleColumn captions, so a changed caption
        // shows up here without editing this text.
        return "Prva vrstica prvega lista so naslovi stolpcev, vrstni red ni pomemben.\n\n"
                + ArticleColumn.CODE.caption + " - če artikel s to šifro obstaja, se posodobi, sicer se doda nov\n"
                + ArticleColumn.NAME.caption + " - obvezen za nov artikel\n"
                + ArticleColumn.PRICE.caption + " - obvezna za nov artikel\n"
                + ArticleColumn.TAX_RATE.caption + " - 22, 9,5, 5 ali 0; obvezen za nov artikel\n"
                + ArticleColumn.BARCODE.caption + " - brez šifre se artikel išče po barkodi\n"
                + ArticleColumn.UNIT.caption + " - enota mere: kos, kg, l ...\n"
                + ArticleColumn.CATEGORY.caption + " - kategorija na zaslonu blagajne; ustvari se, če je ni\n\n"
                + "Uvoz samo dodaja in posodablja. Prazna celica pri obstoječem artiklu pomeni: ne spreminjaj.";
    }

    /**
     * Called from background threads; the progress dialog is closed before the error is shown, so
     * neither is left over the other.
     */
    private void failOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                ApplicationStatusDisplayer.progressClose();
                say("NAPAKA", message);
            }
        });
    }

    /**
     * A single-button dialog used for every message on this screen; it must be called on the UI
     * thread, as every caller does directly or through runOnUiThread.
     */
    private void say(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
        DialogStyle.show(dialog);
    }
}
