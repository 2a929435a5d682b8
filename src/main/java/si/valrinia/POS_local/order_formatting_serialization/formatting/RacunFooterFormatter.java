package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_QRCode;
import si.valrinia.POS_local.upn_qr.UpnQrBlock;

class RacunFooterFormatter implements IFooterFormatter {
    private final FursFiscalData fursFiscalData;

    public RacunFooterFormatter(FursFiscalData fursFiscalData) {
        this.fursFiscalData = fursFiscalData;
    }

    @Override
    public List<String> Format(OrderViewModel vm, int charsPerLine) {
        return FormatFooter(vm, charsPerLine);
    }

    private List<String> FormatFooter(OrderViewModel vm, int charsPerLine){
        List<String> ret = new ArrayList<>();

        // Payment method and operator are required; a null or "" value aborts printing before any
        // footer line is returned.
        throwIfNullElseAddLine(ret, "Vrsta plačila", vm.getPaymentMethod());

        if (vm.getIzstavljalecUsername() == null) {
            throw new RuntimeException("Ne morem tiskati računa če ni izstavljalca!");
        }
        throwIfNullElseAddLine(ret, "Operater", vm.getIzstavljalecUsername());

        // A test invoice is printed without EOR, ZOI and FURS QR.
        if (TestIssuing.isTestRacun(vm)) {
            ret.add("TESTNI RAČUN");
            ret.add("NI FISKALIZIRAN");
            // The UPN QR block is still added to a test invoice.
            ret.addAll(UpnQrBlock.forRacun(vm, NapredniHeaderFormatter.fiscalInvoiceNumber(fursFiscalData, vm), charsPerLine));
            return ret;
        }

        String eor = vm.getEor();
        String eorString;
        // A missing EOR does not block printing; the line reads "Ni povezave" instead.
        if (eor == null || eor.isEmpty()) {
            eorString = "EOR: Ni povezave";
        }
        else {
            eorString = "EOR: " + eor;
        }

        // ZOI is mandatory on a fiscalized invoice; refuse to print without it.
        String zoi = vm.getZoi();
        if (zoi == null || zoi.isEmpty()) {
            throw new RuntimeException("Ne morem tiskati računa s praznim ZOI!");
        }

        appendEorAndZoi(ret, eorString, zoi, charsPerLine);
        // The QR payload is normalized before it goes into the qrcode tag.
        ret.add("{C{C{<qrcode size='20'>" + SFurs_QRCode.normalize(vm.getQrCode()) + "</qrcode>}C}C}");
        ret.addAll(UpnQrBlock.forRacun(vm, NapredniHeaderFormatter.fiscalInvoiceNumber(fursFiscalData, vm), charsPerLine));

        return ret;
    }

    /** Wraps the EOR line after the last '-' that fits (or at the line width),
     *  appends " ZOI:" to its last line if it fits, else puts "ZOI:" on its own
     *  line, then adds the ZOI value on its own line. */
    static void appendEorAndZoi(List<String> ret, String eorString, String zoi, int charsPerLine) {
        String rest = eorString;
        while (rest.length() > charsPerLine) {
            // keep the '-' with the first part
            int cut = rest.lastIndexOf('-', charsPerLine - 1) + 1;
            if (cut <= 0) cut = charsPerLine;
            ret.add(rest.substring(0, cut));
            rest = rest.substring(cut);
        }
        if (rest.length() + 1 + "ZOI:".length() <= charsPerLine) {
            ret.add(rest + " ZOI:");
        } else {
            ret.add(rest);
            ret.add("ZOI:");
        }
        ret.add(zoi);
    }

    void throwIfNullElseAddLine(List<String> ret, String text_before, String line) {
        // Null and "" are both rejected; the message names the missing field.
        if (line == null || line.equals("")) {
            throw new RuntimeException("Ne morem tiskati računa s praznim " + text_before + "!");
        }
        ret.add(text_before + ": " + line);
    }

}
