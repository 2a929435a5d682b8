package si.valrinia.POS_local.sifranti;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** Reads a code-list row's cells by the exact caption in the list's header row. */
public class SifrantHelper {

    private final Row header;

    public SifrantHelper(Row header) {
        this.header = header;
    }

    public String GetValue(Row row, String caption) {
        return OrderListHelper.GetValue_ByColumnName(row, header, caption);
    }
}
