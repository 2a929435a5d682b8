package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

/** The table head above a document's items and the totals below them. */
public interface IWrapperFormatter {
    List<String> Header(List<String> lines);

    List<String> Footer(List<String> lines, OrderViewModel order, double total) throws Exception;
}
