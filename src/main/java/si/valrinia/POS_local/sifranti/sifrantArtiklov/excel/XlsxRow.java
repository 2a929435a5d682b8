package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import java.util.List;

/** One row of a spreadsheet: its cells by column position (A = 0), and its row number. */
public final class XlsxRow {

    /** A cell's text; numeric cells keep the number as the file writes it. */
    public static final class Cell {
        public final String text;
        public final boolean numeric;

        public Cell(String text, boolean numeric) {
            this.text = text == null ? "" : text;
            this.numeric = numeric;
        }
    }

    private static final Cell EMPTY = new Cell("", false);

    private final int number;
    private final List<Cell> cells;

    XlsxRow(int number, List<Cell> cells) {
        this.number = number;
        this.cells = cells;
    }

    /** The 1-based row number in the sheet. */
    public int getNumber() {
        return number;
    }

    public int width() {
        return cells.size();
    }

    /** The cell at the position; an empty one past the row's end. */
    public Cell get(int index) {
        return index < cells.size() ? cells.get(index) : EMPTY;
    }

    public boolean isBlank() {
        for (Cell cell : cells) {
            if (!cell.text.trim().isEmpty()) return false;
        }
        return true;
    }
}
