/*
 * Builds the advanced header of a printed order from the fiscal data and the order, appending
 * lines in a fixed sequence. The sequence is a tax-number line, the date fitted to the row width,
 * the unlabelled Kupec block and an optional intro text. Then come the document title with its
 * number and, when they apply, the KOPIJA and storno lines. The title is DOBAVNICA with the
 * dashless invoice number when the payment method is Dobavnica. Otherwise it is RAČUN with the
 * number from fiscalInvoiceNumber.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.StornoReference;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class NapredniHeaderFormatter implements IHeaderFormatter {
    Map<String, String> companyHeaderLines;
    FursFiscalData fursFiscalData;

    public NapredniHeaderFormatter(Map<String, String> companyHeaderLines, FursFiscalData fursFiscalData) {
        this.companyHeaderLines = companyHeaderLines;
        this.fursFiscalData = fursFiscalData;
    }

    @Override
    public List<String> Format(OrderViewModel order, Row kupec, int redneVrsticeOrig) {
        ArrayList<String> lines = new ArrayList<>();

        // The SI prefix is added only when isDavcniZavezanec is true; the {C{C{ ... }C}C} markers
        // wrap the line in both cases.
        String davcnaStevilka = fursFiscalData.isDavcniZavezanec() ? "{C{C{DŠ/ID DDV:  SI" + fursFiscalData.getTaxnum() + "}C}C}" : "{C{C{DŠ/ID DDV:  " + fursFiscalData.getTaxnum() + "}C}C}";
        lines.add(davcnaStevilka);

        kupecLines(order, kupec, redneVrsticeOrig, lines);

        // if there is an intro text, first add an empty line and then the itro text
        if (order.getUvodniTekst() != null) {
            lines.add("");
            // The intro text and the order's tax number are joined with a newline into one list
            // entry, so one element holds two lines of text.
            String uvodniTekst = "";
            if (order.getUvodniTekst() != null && !order.getUvodniTekst().isEmpty())
                uvodniTekst += order.getUvodniTekst();
            if (order.getTxtDavcnaSt() != null && !order.getTxtDavcnaSt().isEmpty()) {
                uvodniTekst += ("\nDŠ/ID DDV:  ");
                // getIsSI controls the SI prefix of the order's tax number, independently of the
                // seller's prefix above.
                if(order.getIsSI())
                    uvodniTekst += "SI";
                uvodniTekst += order.getTxtDavcnaSt();
            }
            lines.add(uvodniTekst);
        }
        // The payment method is the receiver of equals, so a null payment method throws a
        // NullPointerException here.
        lines.add(order.getPaymentMethod().equals("Dobavnica") ? "DOBAVNICA " + order.getInvoiceNumber().replace("-", "") : "RAČUN " + fiscalInvoiceNumber(fursFiscalData, order));
        appendKopija(lines,order);
        appendStorno(lines,order);

        return lines;
    }

    static String fiscalInvoiceNumber(FursFiscalData fursFiscalData, OrderViewModel order) {
        // Every dash in the invoice number is removed. Example: premise P1, device 2 and invoice
        // number 12-34 give P1-2-1234.
        return fursFiscalData.getBusinessPremiseId() + "-" + fursFiscalData.getElectronicDeviceId() + "-" + order.getInvoiceNumber().replace("-", "");
    }

    private void kupecLines(OrderViewModel order, Row kupec, int redneVrsticeOrig, ArrayList<String> lines) {
        // The date pattern is fixed as dd.MM.yyyy HH:mm:ss and fitted to the redneVrsticeOrig
        // width.
        lines.add(new RowFormatter(redneVrsticeOrig).FitStringToNChars(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(order.getDate())));
        IHeaderFormatter.appendKupec(lines, kupec, false);
    }

    private static void appendKopija(ArrayList<String> lines,  OrderViewModel order) {
        Integer stevilkaKopije = order.getStevilkaKopije();
        // A null value or one below 1 adds nothing; a value of 2 adds the line KOPIJA 2.
        if (stevilkaKopije == null || stevilkaKopije < 1)
            return;
        lines.add("KOPIJA "+stevilkaKopije);
    }

    private static void appendStorno(ArrayList<String> lines, OrderViewModel order) {
        if (!order.getIsStornoInvoice())
            return;

        StornoReference reference = order.getStornoReference();
        // The StornoReference identifier is preferred. The order's original invoice number is used
        // only when that identifier is missing or blank.
        String referenceIdentifier = reference == null ? null : reference.identifier();
        if (isBlank(referenceIdentifier))
            referenceIdentifier = order.getOriginalOfStorno_InvoiceNumber();

        String title = "Dobavnica".equals(order.getPaymentMethod()) ? "STORNO DOBAVNICE" : "STORNO RAČUNA";
        // With no identifier at all, only the title is printed and the z dne line is skipped.
        if (isBlank(referenceIdentifier)) {
            lines.add(title);
            return;
        }

        lines.add(title + " " + referenceIdentifier);
        String issuedAt = reference == null ? null : reference.issuedAtText();
        // z dne is added only when a reference exists and its issuedAtText is non-null.
        if (issuedAt != null)
            lines.add("z dne " + issuedAt);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
