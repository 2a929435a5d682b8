/*
 * Builds the basic header. It is the order date, formatted as dd.MM.yyyy HH:mm:ss and fitted to
 * the redneVrsticeOrig width, followed by the shared Kupec block with its label. Unlike the
 * advanced header, it has no tax number, title, KOPIJA or storno lines.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class OsnovniHeaderFormatter implements IHeaderFormatter {

    public OsnovniHeaderFormatter() {}

    @Override
    public ArrayList<String> Format(OrderViewModel orderViewModel, Row kupec, int redneVrsticeOrig) {
        return FormatHeader(orderViewModel, kupec, redneVrsticeOrig);
    }

    private ArrayList<String> FormatHeader(OrderViewModel orderViewModel, Row kupec, int redneVrsticeOrig) {
        ArrayList<String> lines = new ArrayList<>();

        String datestr = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(orderViewModel.getDate());
        String line = new RowFormatter(redneVrsticeOrig).FitStringToNChars(datestr);
        lines.add(line);

        // Passing true adds the Kupec label after the blank line; a null or empty kupec adds
        // nothing.
        IHeaderFormatter.appendKupec(lines, kupec, true);

        return lines;
    }
}
