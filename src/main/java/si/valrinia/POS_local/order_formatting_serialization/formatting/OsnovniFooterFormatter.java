package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Basic footer: the operator line when the document names one. The basic total is already
 * printed by OsnovniWrapperFormatter.
 */
class OsnovniFooterFormatter implements IFooterFormatter {

    public OsnovniFooterFormatter() {}

    @Override
    public List<String> Format(OrderViewModel orderViewModel, int charsPerLine) {
        ArrayList<String> lines = new ArrayList<>();
        IHeaderFormatter.appendIfPresent(lines, operator(orderViewModel));
        return lines;
    }

    private static String operator(OrderViewModel order) {
        String name = order.getIzstavljalecUsername();
        return name == null || name.trim().isEmpty() ? null : "Operater: " + name;
    }
}
