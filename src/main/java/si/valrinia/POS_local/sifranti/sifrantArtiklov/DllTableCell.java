package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

/** A cell of a {@link DllTable}, styled from its column; overflowing text may spread into empty cells to its right. */
public class DllTableCell extends TextView {

    private boolean overflowHandled;

    public DllTableCell(Context context, Column column) {
        super(context);
        setText(column.getValue());
        setPadding(8, 4, 8, 4);
        if (column.bold) setTypeface(null, Typeface.BOLD);
        setTextColor(color(column.foregroundColor, Color.BLACK));
        setBackgroundColor(color(column.backgroundColor, Color.TRANSPARENT));
    }

    private static int color(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Whether the text is wider than the cell. */
    public boolean isTextOverflows() {
        return !overflowHandled && textWidth() > getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /** How many cells of this width the overflowing part of the text needs. */
    public int getNumberOfCellsToOverflow() {
        int width = Math.max(1, getWidth());
        return (int) Math.ceil((textWidth() - (width - getPaddingLeft() - getPaddingRight())) / width);
    }

    public void setOverflowHandled(boolean overflowHandled) {
        this.overflowHandled = overflowHandled;
    }

    private float textWidth() {
        return getPaint().measureText(getText().toString());
    }
}
