/*
 * Robolectric tests drive the Excel article import screen. The first test saves the template into
 * a registered in-memory stream and reads it back with the app's XlsxReader. The second writes a
 * minimal xlsx file by hand with writeSheet, picks it through the document picker, and waits for a
 * plan summary. It checks that nothing is stored before the operator confirms, then that the
 * articles and their touchscreen category tiles exist afterwards. The dialog text is read as
 * joined visible texts, and waitFor from BackupScreenTest polls it.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.CardScreens.dialog;
import static si.valrinia.POS_local.common.cards.CardScreens.fresh;
import static si.valrinia.POS_local.common.cards.CardScreens.open;
import static si.valrinia.POS_local.common.cards.CardScreens.press;
import static si.valrinia.POS_local.common.cards.CardScreens.tap;
import static si.valrinia.POS_local.common.cards.CardScreens.texts;
import static si.valrinia.POS_local.common.cards.settings.BackupScreenTest.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.XlsxReader;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.XlsxRow;

/** "Uvoz artiklov iz Excela": the template is saved, a sheet is planned, confirmed and imported. */
@RunWith(RobolectricTestRunner.class)
public class ExcelImportScreenTest {

    @Before
    public void freshStores() {
        fresh();
    }

    @Test
    public void theTemplateIsSavedWhereTheOperatorChooses() throws Exception {
        UvozArtiklovActivity screen = open(UvozArtiklovActivity.class, null);
        tap(screen, "Shrani predlogo");
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The save request suggests this file name through EXTRA_TITLE.
        assertEquals("uvoz_artiklov.xlsx", create.getStringExtra(Intent.EXTRA_TITLE));

        Uri saved = Uri.parse("content://test/predloga.xlsx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(saved, written);
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(saved));

        // The bytes are read straight after the result is delivered, with no waiting, so this
        // relies on the template being written within that call. The template holds exactly one
        // row.
        List<XlsxRow> rows = XlsxReader.readFirstSheet(new ByteArrayInputStream(written.toByteArray()));
        assertEquals(1, rows.size());
        // The dialog shown after saving names the template.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("PREDLOGA"));
    }

    @Test
    public void aSheetIsImportedOnlyAfterConfirming() throws Exception {
        // The sheet lives in the app's cache directory, and Uri.fromFile gives a file: URI, so it
        // needs no content-resolver registration.
        File sheet = file("artikli.xlsx");
        // There is a header, two complete rows with comma decimals, and row 1003 with only a code.
        // The plan therefore counts 2 new articles and 1 row with an error.
        writeSheet(sheet, new String[][]{
                {"Šifra artikla", "Naziv", "Cena z davkom", "Davek", "Kategorija"},
                {"1001", "Kava", "1,80", "22", "Pijače"},
                {"1002", "Čaj", "1,50", "9,5", "Pijače"},
                {"1003", "", "", "", ""}});
        UvozArtiklovActivity screen = open(UvozArtiklovActivity.class, null);

        tap(screen, "Iz naprave");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sheet)));
        waitFor(() -> message().contains("Novi artikli: 2"));
        assertTrue(message().contains("Vrstice z napako: 1"));
        // Planning alone stores nothing, and the articles appear only after the confirmation
        // below.
        assertTrue(store().getAll().isEmpty());

        // The positive button confirms the planned import.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> message().contains("Dodanih artiklov: 2"));
        assertEquals(2, store().getAll().size());
        // Both imported articles share the category "Pijače", so that touchscreen category must
        // end with two tiles. The loop keeps the last category with that name.
        SifrantCategory drinks = null;
        for (SifrantCategory category : TouchscreenSifrantStore.load().getCategories()) {
            if (category.getName().equals("Pijače")) {
                drinks = category;
            }
        }
        assertEquals(2, drinks.getTiles().size());
    }

    private static String message() {
        // The lines are joined, so contains can match a phrase anywhere in the dialog, message and
        // buttons alike.
        return String.join("\n", texts(dialog().getWindow().getDecorView()));
    }

    private static ArticleStore store() {
        // This is the same store the import writes to, reached through the Robolectric
        // application.
        return ArticleStore.Factory.getStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Package-visible so that other tests in the package can place sheets in the cache directory.
     */
    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    /** A one-sheet workbook of inline strings. */
    static void writeSheet(File file, String[][] rows) throws Exception {
        // Rows are numbered from 1 and columns run from 'A' upward, so rows[1][2] becomes cell C2.
        // This letter scheme only covers up to 26 columns.
        StringBuilder data = new StringBuilder();
        for (int r = 0; r < rows.length; r++) {
            data.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < rows[r].length; c++) {
                data.append("<c r=\"").append((char) ('A' + c)).append(r + 1)
                        .append("\" t=\"inlineStr\"><is><t>").append(rows[r][c]).append("</t></is></c>");
            }
            data.append("</row>");
        }
        // Three parts are written. The workbook lists one sheet whose r:id rId1 resolves through
        // the relationships part to worksheets/sheet1.xml. Cells use inline strings, so there is
        // no shared-strings part.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets><sheet name=\"A\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
            put(zip, "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>");
            put(zip, "xl/worksheets/sheet1.xml", "<worksheet><sheetData>" + data + "</sheetData></worksheet>");
        }
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
        // Each entry is closed before the next is opened. UTF-8 keeps letters such as Š and Č
        // intact.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
