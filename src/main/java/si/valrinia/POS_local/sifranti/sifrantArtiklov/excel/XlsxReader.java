/*
 * Unzips the whole workbook stream into memory keyed by entry name, then finds the first sheet
 * through the workbook's relationship id, and parses that worksheet into XlsxRow objects. Each XML
 * part goes through one pull-parser helper with namespaces off, so element names are matched after
 * their prefix is stripped. The shared-string list is built before rows runs, because cells of
 * type "s" are resolved by index into it. Cells are placed by their column reference, with empty
 * cells padded into gaps. A missing part or relationship ends in an IOException with no message.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the first worksheet of an .xlsx workbook (an OOXML zip) into rows of text cells.
 */
public final class XlsxReader {

    private XlsxReader() {}

    /**
     * @throws IOException with no message when the input is not an .xlsx workbook.
     */
    public static List<XlsxRow> readFirstSheet(InputStream in) throws Exception {
        // The whole zip is read first because the workbook, its relationships and the sheet are
        // looked up by path, and the zip holds them in no set order.
        Map<String, byte[]> parts = unzip(in);
        byte[] workbook = parts.get("xl/workbook.xml");
        byte[] rels = parts.get("xl/_rels/workbook.xml.rels");
        // Both parts are needed to reach the first sheet, so a stream without either is rejected.
        if (workbook == null || rels == null) throw new IOException();

        String sheetId = firstSheetRelationId(workbook);
        String target = relationTarget(rels, sheetId);
        if (target == null) throw new IOException();
        // A Target that starts with "/" is taken from the package root; any other target is
        // relative to the xl folder, so "worksheets/sheet1.xml" becomes
        // "xl/worksheets/sheet1.xml".
        String path = target.startsWith("/") ? target.substring(1) : "xl/" + target;
        byte[] sheet = parts.get(path);
        if (sheet == null) throw new IOException();

        // The shared-string part is optional. Without it the list is empty, and every "s" cell
        // reads as "".
        byte[] shared = parts.get("xl/sharedStrings.xml");
        return rows(sheet, shared == null ? new ArrayList<String>() : sharedStrings(shared));
    }

    /**
     * Every entry is held in memory as bytes, so memory use grows with the uncompressed size of
     * the whole workbook.
     */
    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(in);
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = zip.read(buffer)) > 0) out.write(buffer, 0, n);
            // Entries are keyed by their exact zip name, so each lookup must use the path exactly
            // as written in the archive.
            parts.put(entry.getName(), out.toByteArray());
        }
        return parts;
    }

    private static XmlPullParser parser(byte[] xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, names keep their prefixes, such as "r:id". name() and the
        // endsWith(":id") test depend on this.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
        return parser;
    }

    /** The element name without its namespace prefix. */
    private static String name(XmlPullParser p) {
        String name = p.getName();
        int colon = name.indexOf(':');
        // For "x:sheet" this returns "sheet". A name with no colon comes back unchanged.
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /**
     * Takes the first sheet element in workbook order that has an attribute whose name ends in
     * ":id", whatever its prefix. If no sheet has one, it throws IOException.
     */
    private static String firstSheetRelationId(byte[] workbook) throws Exception {
        XmlPullParser p = parser(workbook);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && name(p).equals("sheet")) {
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    if (p.getAttributeName(i).endsWith(":id")) return p.getAttributeValue(i);
                }
            }
        }
        throw new IOException();
    }

    /**
     * Matches the unprefixed Id attribute, which works because namespaces are off. It returns null
     * when no Relationship has that Id.
     */
    private static String relationTarget(byte[] rels, String id) throws Exception {
        XmlPullParser p = parser(rels);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && name(p).equals("Relationship")
                    && id.equals(p.getAttributeValue(null, "Id"))) {
                return p.getAttributeValue(null, "Target");
            }
        }
        return null;
    }

    /** Each shared string, rich-text runs joined; phonetic hints are left out. */
    private static List<String> sharedStrings(byte[] xml) throws Exception {
        List<String> strings = new ArrayList<>();
        XmlPullParser p = parser(xml);
        StringBuilder current = null;
        boolean inText = false;
        // Counts the open rPh elements, so text in any t inside a phonetic run is skipped.
        int phonetic = 0;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                String n = name(p);
                // Each si starts a new buffer, so a string's position in the list equals the index
                // that cells use.
                if (n.equals("si")) current = new StringBuilder();
                else if (n.equals("rPh")) phonetic++;
                else if (n.equals("t")) inText = phonetic == 0;
            } else if (e == XmlPullParser.END_TAG) {
                String n = name(p);
                // Adding at the end of each si gives exactly one entry per si. An si with no text
                // gives "", which keeps later indexes aligned.
                if (n.equals("si")) strings.add(current.toString());
                else if (n.equals("rPh")) phonetic--;
                else if (n.equals("t")) inText = false;
            } else if (e == XmlPullParser.TEXT && inText && current != null) {
                // Text is kept only while inside a t that is outside every rPh. This also joins
                // the runs of rich text.
                current.append(p.getText());
            }
        }
        return strings;
    }

    private static List<XlsxRow> rows(byte[] sheet, List<String> shared) throws Exception {
        List<XlsxRow> rows = new ArrayList<>();
        XmlPullParser p = parser(sheet);
        List<XlsxRow.Cell> cells = null;
        int rowNumber = 0;
        int column = 0;
        String type = null;
        StringBuilder value = null;
        boolean inValue = false;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                String n = name(p);
                if (n.equals("row")) {
                    String r = p.getAttributeValue(null, "r");
                    // A row without an r attribute is numbered one after the previous row. After
                    // rows 1 and 2, an unnumbered row becomes 3.
                    rowNumber = r == null ? rowNumber + 1 : Integer.parseInt(r);
                    cells = new ArrayList<>();
                    // Column resets for each row, so a first cell with no reference lands at
                    // column A.
                    column = 0;
                } else if (n.equals("c") && cells != null) {
                    String ref = p.getAttributeValue(null, "r");
                    // A cell without a reference takes the column after the previous cell, because
                    // column is incremented when each cell ends.
                    if (ref != null) column = columnOf(ref);
                    type = p.getAttributeValue(null, "t");
                    value = new StringBuilder();
                } else if ((n.equals("v") || n.equals("t")) && value != null) {
                    inValue = true;
                }
            } else if (e == XmlPullParser.END_TAG) {
                String n = name(p);
                if (n.equals("v") || n.equals("t")) {
                    inValue = false;
                } else if (n.equals("c") && value != null) {
                    while (cells.size() < column) cells.add(new XlsxRow.Cell("", false));
                    // The padding loop just before this places the cell at list index column.
                    // After A1, a C1 cell first gets one empty cell at index 1. If the column is
                    // already below the list size, the cell is simply appended.
                    cells.add(cell(type, value.toString(), shared));
                    column++;
                    // Clearing value stops v or t text outside a cell from being collected, and
                    // makes a stray c end do nothing.
                    value = null;
                } else if (n.equals("row") && cells != null) {
                    // A row is added even when it has no cells, so blank rows keep their place and
                    // number.
                    rows.add(new XlsxRow(rowNumber, cells));
                    // With cells null, a c element outside a row is ignored.
                    cells = null;
                }
            } else if (e == XmlPullParser.TEXT && inValue) {
                value.append(p.getText());
            }
        }
        return rows;
    }

    private static XlsxRow.Cell cell(String type, String raw, List<String> shared) {
        // The raw text is a zero-based index into the shared strings. A non-numeric index throws
        // NumberFormatException. An index past the list gives "".
        if ("s".equals(type)) {
            int index = Integer.parseInt(raw.trim());
            return new XlsxRow.Cell(index < shared.size() ? shared.get(index) : "", false);
        }
        // Booleans are stored as "1" or "0"; any text other than "1" reads as FALSE.
        if ("b".equals(type)) return new XlsxRow.Cell("1".equals(raw.trim()) ? "TRUE" : "FALSE", false);
        // No type and "n" are numbers; the text is the number as written in the file.
        if (type == null || "n".equals(type)) return new XlsxRow.Cell(raw.trim(), !raw.trim().isEmpty());
        // Other types, such as "str", "inlineStr" and "e", keep their raw text untrimmed and are
        // not marked numeric.
        return new XlsxRow.Cell(raw, false);
    }

    /** The 0-based column of a cell reference such as "C7". */
    static int columnOf(String ref) {
        int column = 0;
        // Only the leading letters count, read as base 26 with A = 1. For "C7", C is 3, giving 2.
        // For "AB12", A gives 1, then 1 × 26 + 2 = 28, giving 27.
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
            column = column * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
        }
        // The minus one makes columns 0-based. A reference with no leading letters gives -1.
        return column - 1;
    }
}
