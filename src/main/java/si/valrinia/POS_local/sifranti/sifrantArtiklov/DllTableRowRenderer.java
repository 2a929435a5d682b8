package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import java.util.concurrent.Callable;

/** A row of a {@link DllTable}: its cells side by side; a tap selects it and reports the selection. */
public class DllTableRowRenderer extends LinearLayout {

    private static final int SELECTED = Color.parseColor("#FFE082");

    private final boolean selectMulti;
    private boolean selected;

    public DllTableRowRenderer(Context context, boolean selectMulti, Callable<Integer> onRowSelected) {
        super(context);
        this.selectMulti = selectMulti;
        setOrientation(HORIZONTAL);
        setOnClickListener(v -> {
            DllTable table = getParent() instanceof DllTable ? (DllTable) getParent() : null;
            if (table == null) return;
            int index = table.indexOfChild(this);
            // With multi-select a tap toggles the row; otherwise the previous row is unselected first.
            if (selectMulti && selected) {
                changeSelected(false);
                return;
            }
            if (!selectMulti) table.unselectSelectedRow();
            table.setSelectedRowIndex(index);
        });
    }

    public void changeSelected(boolean selected) {
        this.selected = selected;
        setBackgroundColor(selected ? SELECTED : Color.TRANSPARENT);
    }

    public void selectThisRow() {
        changeSelected(true);
    }
}
