/*
 * Builds a small .xlsx in memory as a zip of XML parts and reads it back through XlsxReader. The
 * reader has to locate the first sheet through workbook.xml and its relationships file, resolve
 * both shared and inline strings, and keep each cell in its own column. ArticleImportPlan then
 * turns those rows into planned additions and per-row errors, checked against an empty catalogue.
 * The template writer's output goes through the same reader, to check that its header captions map
 * back to the article columns.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import si.valrinia.POS_local.data.sqlite.ArticleRecord;

/** Reading an .xlsx article list, planning its import, and the template to fill in. */
@RunWith(RobolectricTestRunner.class)
public class ExcelImportTest {

    /**
     * A catalogue holding no articles: every code and barcode lookup misses and no name is locked,
     * so any row that passes the checks is planned as an addition.
     */
    private static final ArticleImportPlan.Catalogue EMPTY = new ArticleImportPlan.Catalogue() {
        @Override public ArticleRecord byCode(String code) { return null; }
        @Override public ArticleRecord byBarcode(String barcode) { return null; }
        @Override public boolean nameLocked(ArticleRecord article) { return false; }
    };

    /** A workbook as a spreadsheet program writes it: the first sheet is not sheet1.xml. */
    private static byte[] workbook() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The first listed sheet has sheetId 5 and relationship rId7. The reader must follow the
        // order in which workbook.xml lists the sheets, not the lowest id and not the file named
        // sheet1.xml.
        put(zip, "xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets><sheet name=\"Artikli\" sheetId=\"5\" r:id=\"rId7\"/>"
                + "<sheet name=\"Drugo\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
        // rId7 targets an absolute path beginning with /xl/, while rId1 targets a path relative to
        // xl/, and both forms must resolve.
        put(zip, "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/>"
                + "<Relationship Id=\"rId7\" Target=\"/xl/worksheets/sheet9.xml\"/></Relationships>");
        // The second shared string is split into two runs that join to "Naziv *". It also carries
        // a phonetic rPh run, whose text must not be added.
        put(zip, "xl/sharedStrings.xml", "<sst><si><t>Šifra artikla</t></si><si><r><t>Na</t></r><r><t>ziv *</t></r>"
                + "<rPh><t>x</t></rPh></si><si><t>Cena z davkom</t></si><si><t>Davek (22, 9,5, 5, 0)</t></si>"
                + "<si><t>Čokolada</t></si></sst>");
        // This sheet holds a single stray cell, so reading it by mistake would change the row
        // count and the header.
        put(zip, "xl/worksheets/sheet1.xml", "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"inlineStr\"><is><t>narobe</t></is></c></row></sheetData></worksheet>");
        // Row 2 is the header, using shared strings 0 to 3 in columns A, B, C and E, which leaves
        // D empty. There is no row 3. Row 4 is an article with a numeric code, a shared-string
        // name, price 2.345 and tax 0.095. Row 5 has an inline code, a formula cell with cached
        // text "Sok", and no price or tax.
        put(zip, "xl/worksheets/sheet9.xml", "<worksheet><sheetData>"
                + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>0</v></c><c r=\"B2\" t=\"s\"><v>1</v></c><c r=\"C2\" t=\"s\"><v>2</v></c><c r=\"E2\" t=\"s\"><v>3</v></c></row>"
                + "<row r=\"4\"><c r=\"A4\"><v>1001</v></c><c r=\"B4\" t=\"s\"><v>4</v></c><c r=\"C4\"><v>2.345</v></c><c r=\"E4\"><v>0.095</v></c></row>"
                + "<row r=\"5\"><c r=\"A5\" t=\"inlineStr\"><is><t>1002</t></is></c><c r=\"B5\" t=\"str\"><f>X</f><v>Sok</v></c></row>"
                + "</sheetData></worksheet>");
        // finish writes the zip's central directory without closing the underlying byte stream.
        zip.finish();
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void aWorkbookIsReadAndPlannedForImport() throws Exception {
        List<XlsxRow> rows = XlsxReader.readFirstSheet(new ByteArrayInputStream(workbook()));
        ArticleImportPlan plan = ArticleImportPlan.of(rows, EMPTY);

        assertNull(plan.getFatal());
        assertEquals(1, plan.getAdded().size());
        ArticleImportPlan.Entry entry = plan.getAdded().get(0);
        // Entry numbers follow the sheet's r attributes, so the article is row 4 even though it is
        // the second row read.
        assertEquals(4, entry.row);
        assertEquals("1001", entry.article.getCode());
        assertEquals("Čokolada", entry.article.getName());
        // The price 2.345 is rounded to two places, giving "2,35", and the fraction 0.095 is read
        // as the rate "9,5".
        assertEquals("2,35", entry.article.getPrice());
        assertEquals("9,5", entry.article.getTaxRate());
        // The short row keeps its real number, and its missing cells read as empty.
        assertEquals(1, plan.getErrors().size());
        assertTrue(plan.getErrors().get(0), plan.getErrors().get(0).startsWith("Vrstica 5: "));
    }

    @Test
    public void cellsKeepTheirColumnsAndNumbersTheirText() throws Exception {
        List<XlsxRow> rows = XlsxReader.readFirstSheet(new ByteArrayInputStream(workbook()));

        // Only the chosen sheet's three rows come back; the missing row 3 is not filled in.
        assertEquals(3, rows.size());
        XlsxRow header = rows.get(0);
        assertEquals("Naziv *", header.get(1).text);
        // Column D has no cell, so get(3) gives an empty cell and E stays at index 4.
        assertTrue(header.get(3).text.isEmpty());
        assertEquals("Davek (22, 9,5, 5, 0)", header.get(4).text);
        XlsxRow article = rows.get(1);
        // A cell without a t attribute is marked numeric, and its value keeps its text form
        // "1001".
        assertTrue(article.get(0).numeric);
        assertEquals("1001", article.get(0).text);
        assertFalse(article.get(1).numeric);
        assertEquals("Sok", rows.get(2).get(1).text);
        // Reading past the last cell, here column J, gives empty text rather than an error.
        assertTrue(rows.get(2).get(9).text.isEmpty());
    }

    @Test
    public void aPriceWithFiveCentsKeepsItsLeadingZero() throws Exception {
        // The cents are kept two digits wide, so 1.05 shows as "1,05".
        assertEquals("1,05", ArticleImportPlan.price(new XlsxRow.Cell("1.05", true)));
    }

    @Test
    public void aFileThatIsNoWorkbookFailsWithoutAMessage() {
        try {
            // Semicolon-separated text is not a zip, so the read throws, and the test expects that
            // exception's message to be null.
            XlsxReader.readFirstSheet(new ByteArrayInputStream("Šifra;Naziv\n1;Kava\n".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (Exception e) {
            assertNull(e.getMessage());
        }
    }

    @Test
    public void theTemplateReadsBackWithItsHeaderAndNothingToImport() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArticleImportTemplate.write(out);
        List<XlsxRow> rows = XlsxReader.readFirstSheet(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(1, rows.size());
        // Each column's caption sits at the index of its ordinal and maps back to the same column
        // through forCaption.
        for (ArticleColumn column : ArticleColumn.values()) {
            assertEquals(column, ArticleColumn.forCaption(rows.get(0).get(column.ordinal()).text));
        }
        // A header row alone gives the plan nothing to add or report.
        assertFalse(ArticleImportPlan.of(rows, EMPTY).hasWork());
    }
}
