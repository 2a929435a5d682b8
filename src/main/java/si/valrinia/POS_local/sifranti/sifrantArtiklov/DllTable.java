/*
 * Renders code-list rows as a vertical LinearLayout, with one DllTableRowRenderer child per row in
 * list order and one DllTableCell per column. Cell widths are the column widths times 2.5, and any
 * row that has a "Header" column gets header styling. On the first draw of a table with more than
 * one row, overflowing cells are widened into the empty cells that follow them. Selection is
 * tracked by child index, which equals the row index, and setSelectedRowIndex also calls the
 * row-selected callback.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.R;

public class DllTable extends LinearLayout {

    static final String TAG = "DllTable";
    private final Context context;
    private final ArrayList<Row> rows;
    private final ArrayList<Integer> columnWidths;
    /**
     * Set once the overflows are handled, so the widening pass runs at most once per table.
     */
    private boolean overflowsHandled;
    /**
     * Child index of the selected row; it is -1 until a row is selected.
     */
    int selectedRowIndex;
    private Callable<Integer> OnRowSelectedCallback;
    private boolean selectMulti;


    /**
     * Optional header, used only by isSingleLineColumn.
     */
    private Row headerRow;

    public DllTable(Context context, boolean selectMulti, ArrayList<Row> rows, ArrayList<Integer> columnWidths, Callable<Integer> OnRowSelectedCallback) {
        this (context, selectMulti, rows, columnWidths, OnRowSelectedCallback, null);
    }

    public DllTable(Context context, boolean selectMulti,  ArrayList<Row> rows, ArrayList<Integer> columnWidths, Callable<Integer> OnRowSelectedCallback,Row headerRow) {
        super(context);
        // A LinearLayout skips onDraw by default; without this call the overflow pass would never
        // run.
        this.setWillNotDraw(false);
        overflowsHandled = false;
        this.selectMulti = selectMulti;
        this.context = context;
        this.rows = rows;
        this.columnWidths = columnWidths;
        this.headerRow = headerRow;
        setOrientation(VERTICAL);
        this.OnRowSelectedCallback=OnRowSelectedCallback;

        // Rows are added before selectedRowIndex is set to -1, so construction selects nothing.
        addRows();
        selectedRowIndex = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Widening waits for a draw because it reads laid-out cell widths; a table with only one
        // row skips it.
        if (containsData() && !overflowsHandled) {
            handleOverflowsInTableLayout();
        }
    }

    public void unselectSelectedRow() {
        Log.d(TAG, "UNSELECT" + selectedRowIndex);
        // With no row selected there is nothing to clear; the stored index itself is not reset.
        if (selectedRowIndex>=0) {
            ((DllTableRowRenderer) getChildAt(selectedRowIndex)).changeSelected(false);
        }
        invalidate();
    }

    public void unselectRow(int row) {
        ((DllTableRowRenderer) getChildAt(row)).changeSelected(false);
        invalidate();
    }

    /**
     * Returns head_len widths of 100 each, e.g. 3 gives [100, 100, 100].
     */
    public static ArrayList<Integer> mockColumnWidths(int head_len) {
        ArrayList<Integer> head = new ArrayList<Integer>();

        for (int i=0;i<head_len;i++) {
            head.add(100);
        }

        return head;
    }

    public int getSelectedRowIndex(){
        return selectedRowIndex;
    }

    public void setSelectedRowIndex(int row){
        Log.d(TAG, "setSelectedRowIndex " + row);
        // Indices past the last row are ignored, and exceptions thrown by the callback are not
        // passed on.
        if (row<=rows.size()-1) {
            selectRow(row);
            try {OnRowSelectedCallback.call();} catch (Exception e8){}
        }
    }

    public void selectRow(int row) {
        Log.d(TAG, "SELECT" + row);
        selectedRowIndex = row;
        // A negative row only stores the index, which clears the tracked selection without
        // touching any child.
        if (row>=0) {
            ((DllTableRowRenderer) getChildAt(row)).selectThisRow();
            invalidate();
        }
    }

    private boolean containsData() {
        return rows.size() > 1;
    }

    private void handleOverflowsInTableLayout() {
        for (int i = 0; i < this.getChildCount(); i++) {
            handleOverflowsInRow(i);
        }
        overflowsHandled = true;
    }

    private void handleOverflowsInRow(int tableRowIndex) {
        // The child at tableRowIndex is the renderer that addRows built for rows[tableRowIndex].
        DllTableRowRenderer row = (DllTableRowRenderer) this.getChildAt(tableRowIndex);
        for (int i = 0; i < row.getChildCount(); i++) {
            DllTableCell cell = (DllTableCell) row.getChildAt(i);
            if (cell.isTextOverflows()) {
                widenCell(tableRowIndex, i);
            }
        }
    }

    /**
     * Merges a cell with up to getNumberOfCellsToOverflow following cells while they are empty,
     * stopping at the first missing or non-empty cell; each absorbed cell adds its width and is
     * set to 0. E.g. widths 100, 80 and 60 with two empty neighbours: the cell becomes 180, then
     * 240, and both neighbours become 0.
     */
    private void widenCell(int tableRowIndex, int cellIndex) {
        DllTableRowRenderer row = (DllTableRowRenderer) this.getChildAt(tableRowIndex);
        DllTableCell cell = (DllTableCell) row.getChildAt(cellIndex);
        int widenedWidth = cell.getWidth();
        for (int i = 0; i < cell.getNumberOfCellsToOverflow(); i++) {
            DllTableCell nextCell = (DllTableCell) row.getChildAt(cellIndex + i + 1);
            if (nextCell != null && nextCell.getText().equals("")) {
                cell.setOverflowHandled(true);
                cell.setWidth(nextCell.getWidth() + widenedWidth);
                widenedWidth += nextCell.getWidth();

                nextCell.setOverflowHandled(true);
                nextCell.setWidth(0);
            } else {
                break;
            }
        }
    }

    private void addRows() {
        for (int i = 0; i < rows.size(); i++) {
            addView(createRow(rows.get(i), columnWidths));
        }
    }



    private View createRow(Row row, ArrayList<Integer> columnWidths) {
        DllTableRowRenderer tableRow = new DllTableRowRenderer(context, selectMulti, OnRowSelectedCallback);
        for (Column column : row.columns) {
            DllTableCell cell = new DllTableCell(context, column);
            Log.d("ordersSelected", "ordersSelected" + cell.getText());
            // Alignment comes from the column; any value other than center, right or left keeps
            // the default.
            switch (column.horizontalAlignment) {
                case "center":
                    cell.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                    break;
                case "right":
                    cell.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
                    break;
                case "left":
                    cell.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
                    break;
            }
            tableRow.addView(cell);
        }

        // Widths are scaled by 2.5, e.g. 100 gives 250; columnWidths needs at least as many
        // entries as the row has cells.
        tableRow = setColumnWidthsToTableRow(columnWidths, 2.5f, tableRow);
        tableRow = setLineStylingToTableRow(tableRow);
        // Cells get MATCH_PARENT height, so every cell spans the full height of its row.
        stretchCellsToRowHeight(tableRow);

        if (isHeaderRow(row)) {
            styleHeaderRow(tableRow);
        }
        return tableRow;
    }

    private boolean isHeaderRow(Row row) {
        for (Column column : row.columns) {
            // One column of type "Header" is enough to treat the whole row as a header.
            if ("Header".equals(column.type)) {
                return true;
            }
        }
        return false;
    }

    private void stretchCellsToRowHeight(DllTableRowRenderer row) {
        row.setBaselineAligned(false);

        for (int i = 0; i < row.getChildCount(); i++) {
            DllTableCell cell = (DllTableCell) row.getChildAt(i);
            cell.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT));
        }
    }

    private void styleHeaderRow(DllTableRowRenderer row) {
        row.setBackgroundColor(ContextCompat.getColor(context, R.color.w8_skyblue_light));
        for (int i = 0; i < row.getChildCount(); i++) {
            DllTableCell cell = (DllTableCell) row.getChildAt(i);
            // CENTER_VERTICAL is OR-ed into the existing gravity, so the horizontal alignment is
            // kept.
            cell.setGravity(cell.getGravity() | Gravity.CENTER_VERTICAL);
        }
    }

    private DllTableRowRenderer setColumnWidthsToTableRow(ArrayList<Integer> columnWidths, float multiplier, DllTableRowRenderer row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            DllTableCell cell = (DllTableCell) row.getChildAt(i);
            cell.setWidth((int) (columnWidths.get(i) * multiplier));
        }
        return row;
    }

    private DllTableRowRenderer setLineStylingToTableRow(DllTableRowRenderer row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            DllTableCell cell = (DllTableCell) row.getChildAt(i);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            // Every cell ellipsizes at the end; single-line columns stop at one line and all
            // others at two.
            cell.setMaxLines(isSingleLineColumn(i) ? 1 : 2);
        }
        return row;
    }

    // The barcode column stays on one line; without a header every column
    // wraps to two lines.
    private boolean isSingleLineColumn(int columnIndex) {
        if (headerRow == null || columnIndex >= headerRow.columns.size()) {
            return false;
        }
        // The match is by position in the header row, so a column is single-line only where its
        // header text is exactly "Barkoda".
        return "Barkoda".equals(headerRow.columns.get(columnIndex).getValue());
    }

}
