/*
 * Contract for header formatters, plus shared helpers that append the Kupec block. The block is a
 * blank line, an optional Kupec label, then the partner, id, ulica and postaInKraj values. A null
 * kupec row or an empty PartnerRecord adds nothing.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public interface IHeaderFormatter {
    List<String> Format(OrderViewModel orderViewModel, Row kupec, int redneVrsticeOrig);

    static void appendKupec(ArrayList<String> lines, Row kupec, boolean addLabel) {
        if (kupec == null)
            return;

        PartnerRecord kupecData = new PartnerRecord(kupec);
        if (kupecData.isEmpty())
            return;

        lines.add("");
        if (addLabel) {
            lines.add("Kupec");
        }
        // These four calls fix the printed order. A null or whitespace-only value is skipped
        // instead of printing an empty line.
        appendIfPresent(lines, kupecData.partner);
        appendIfPresent(lines, kupecData.id);
        appendIfPresent(lines, kupecData.ulica);
        appendIfPresent(lines, kupecData.postaInKraj());
    }

    static void appendIfPresent(ArrayList<String> lines, String value) {
        if (value != null && !value.trim().isEmpty())
            lines.add(value);
    }
}
