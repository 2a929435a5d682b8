package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

/** The lines printed below a document's items. */
public interface IFooterFormatter {
    List<String> Format(OrderViewModel orderViewModel, int charsPerLine);
}
