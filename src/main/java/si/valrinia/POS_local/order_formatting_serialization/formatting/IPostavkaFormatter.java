/*
 * Contract for one item's printed lines; both implementations need SetRowFormatter called before
 * Format.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.List;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;

public interface IPostavkaFormatter {
    IPostavkaFormatter SetRowFormatter(RowFormatter rf);
    Postavka GetPostavka();
    List<String> Format();

    default boolean spacedFromPrevious() {
        return false;
    }
}
