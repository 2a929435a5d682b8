/*
 * Builds the footer lines for a Dobavnica in the advanced layout: an Operater line from
 * getIzstavljalecUsername, then, unless the order is a storno, a blank line, the Podpis prejemnika
 * label and the signature line. A null or empty izstavljalec username aborts printing with a
 * RuntimeException before any line is returned.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;

class DobavnicaFooterFormatter implements IFooterFormatter {

    public DobavnicaFooterFormatter() {}

    @Override
    public List<String> Format(OrderViewModel orderViewModel, int redneVrsticeOrig) {
        // The row width is ignored; none of the footer lines is fitted to a width.
        return FormatFooter(orderViewModel);
    }

    private List<String> FormatFooter(OrderViewModel order) {
        List<String> lines = new ArrayList<>();

        // Null is rejected here with its own message; throwIfNullElseAddLine below also rejects
        // the empty string.
        if(order.getIzstavljalecUsername() == null) {
            throw new RuntimeException("Ne morem tiskati računa če ni izstavljalca!");
        }

        throwIfNullElseAddLine(lines,"Operater",order.getIzstavljalecUsername());

        // Storno invoices get no signature line
        if (order.getIsStornoInvoice())
            return lines;

        String signatureLine = SignatureLine.of(order.getSignature());
        // A null result from SignatureLine.of drops the whole signature block, including the blank
        // spacer line.
        if (signatureLine != null) {
            lines.add("");
            lines.add("Podpis prejemnika:");
            lines.add(signatureLine);
        }

        return lines;
    }

    void throwIfNullElseAddLine(List<String> lines, String lineName, String value){
        if (value == null || value.equals("")) {
            throw new RuntimeException("Ne morem tiskati računa s praznim "+lineName+"!");
        }
        // Example: lineName Operater and value kasa1 give the line "Operater: kasa1".
        lines.add(lineName+": "+value);
    }
}
