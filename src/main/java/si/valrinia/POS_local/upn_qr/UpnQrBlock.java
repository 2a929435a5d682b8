package si.valrinia.POS_local.upn_qr;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.printing.printer.UpnQrCode;

/**
 * The UPN QR block on a printed invoice.
 *
 * One decision, written once: does this receipt carry a code, and if so what
 * text goes beside it. Whenever the answer is anything but yes, the block is
 * absent and the receipt prints without it.
 */
public final class UpnQrBlock {

    private static final String TAG = "UpnQrBlock";

    private UpnQrBlock() {
    }

    /**
     * Text lines for the bill, or nothing. Every way this goes wrong prints
     * the receipt without its code, and the log says why.
     *
     * @param width characters per line on this printer
     */
    public static List<String> forRacun(OrderViewModel order, String naslov, int width) {
        // The licence, the switch and the payment method are checked first and stop without a log
        // line, since most receipts end here.
        if (!Licence.allows(LicensedModule.UPN_QR)) {
            return Collections.emptyList();
        }
        if (!UpnQrSettings.isOn()) {
            return Collections.emptyList();
        }
        if (!UpnQrSettings.isTrigger(order.getPaymentMethod())) {
            return Collections.emptyList();
        }
        if (order.getIsStornoInvoice()) {
            // a storno invoice is not paid by UPN
            Log.i(TAG, "UPN QR ni natisnjen: storno račun.");
            return Collections.emptyList();
        }
        // Missing recipient data is caught before any content is built, so the log names the
        // missing field instead of showing an exception.
        String na = UpnQrSettings.problem();
        if (na != null) {
            Log.w(TAG, "UPN QR ni natisnjen: " + na + ".");
            return Collections.emptyList();
        }
        try {
            Date datum = order.getDate();
            Calendar cal = Calendar.getInstance();
            // The year and the due date both come from the invoice's own date, not from today.
            cal.setTime(datum);

            String content = UpnQrContent.of(
                    total(order),
                    order.getInvoiceNumber(),
                    naslov,
                    cal.get(Calendar.YEAR),
                    UpnQrContent.dueDate(datum, UpnQrSettings.daysDue()),
                    UpnQrSettings.recipient());
            // encoding first makes sure the code can be built before its text is printed
            UpnQrCode.encode(content);
            // If encode throws, the catch below returns no lines either, so the text never prints
            // without its code.
            return lines(content, width);
        } catch (Exception e) {
            // Any failure, such as a missing invoice number or an amount too large, leaves the
            // receipt without the block.
            Log.w(TAG, "UPN QR ni natisnjen: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    private static double total(OrderViewModel order) throws Exception {
        // The amount due is the two tax totals added together.
        SFurs_TaxesPerSeller taxes = new TotalPrice_ByTaxClass_OrderViewModel().Execute(order);
        return TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxes)
                + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxes);
    }

    /**
     * The readable lines, taken from the same content that is encoded, so the
     * numbers beside the code and the numbers inside it cannot disagree.
     */
    static List<String> lines(String content, int width) {
        // The content ends in a newline, so the array has one empty entry after the length line.
        // The field indices are unaffected.
        String[] f = UpnQrContent.fields(content);
        List<String> out = new ArrayList<>();
        out.add(RowFormatter.hr(width));
        out.add("PLAČILO PO UPN QR");
        out.add("Prejemnik:");
        wrap(out, f[UpnQrContent.RECIPIENT_NAME], width);
        wrap(out, f[UpnQrContent.RECIPIENT_ADDRESS], width);
        wrap(out, f[UpnQrContent.RECIPIENT_CITY], width);
        out.add("IBAN:");
        // The IBAN goes on one line, grouped in fours, and is not wrapped.
        out.add(Iban.grouped(f[UpnQrContent.RECIPIENT_IBAN]));
        wrap(out, "Sklic: " + spacedReference(f[UpnQrContent.REFERENCE]), width);
        out.add("Koda namena: " + f[UpnQrContent.PURPOSE_CODE]);
        wrap(out, "Namen: " + f[UpnQrContent.PURPOSE], width);
        out.add("Rok plačila: " + f[UpnQrContent.DUE_DATE]);
        // The field holds zero-padded cents: "00001234567" prints as "12345,67".
        out.add("ZNESEK EUR: " + euros(f[UpnQrContent.AMOUNT]));
        out.add(UpnQrCode.lineOf(content));
        return out;
    }

    /** The reference as the bank prints it: "SI00 1171-16", not "SI001171-16". */
    static String spacedReference(String reference) {
        int model = UpnQrContent.REFERENCE_MODEL.length();
        // A reference no longer than the model is returned as it is.
        if (reference.length() <= model) {
            return reference;
        }
        return reference.substring(0, model) + " " + reference.substring(model);
    }

    /** 1234567 cents as a person reads it: "12345,67". Whole cents only - see Money. */
    static String euros(String amount) {
        long cents = Long.parseLong(amount);
        long whole = cents / 100;
        long part = cents % 100;
        // Pads the cents to two digits, so 5 cents gives "0,05". Amounts here are never negative,
        // because of() refuses them.
        return whole + "," + (part < 10 ? "0" : "") + part;
    }

    /**
     * Break at the last space that fits; a word longer than the line is
     * broken at the line width.
     */
    static void wrap(List<String> out, String text, int width) {
        String rest = text.trim();
        while (rest.length() > width) {
            // A space at index width still fits, since the piece before it is exactly width
            // characters.
            int cut = rest.lastIndexOf(' ', width);
            // A cut of 0 would add an empty line and never shorten rest, hence the hard break.
            // Width must be at least 1 for the loop to end.
            if (cut <= 0) {
                cut = width;
            }
            out.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        // Empty or all-space text adds no line.
        if (!rest.isEmpty()) {
            out.add(rest);
        }
    }
}
