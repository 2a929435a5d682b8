package si.valrinia.POS_local.printing;

import java.util.List;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;
import si.valrinia.POS_local.printing.printer.UpnQrCode;

/**
 * The document as a person reads it on a screen.
 *
 * <p>Turns the printer markup of each line into plain preview text.
 */
public final class DocumentPreviewText {

    // Line width of the printed document.
    private static final int WIDTH = 32;

    private DocumentPreviewText() {}

    public static String of(List<String> lines) {
        StringBuilder document = new StringBuilder();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            // The checks run in order and the first match wins, so QR, signature and UPN lines
            // never show their raw text.
            if (line.contains("<qrcode") && line.contains("</qrcode>")) {
                // The QR placeholder is not centred.
                document.append("QR");
            } else if (SignatureLine.isIn(line)) {
                // The signature line is shown as a placeholder.
                document.append(new RowFormatter(WIDTH).centerString("[podpis]"));
            } else if (UpnQrCode.contentOf(line) != null) {
                // A UPN QR line is shown as a placeholder.
                document.append(new RowFormatter(WIDTH).centerString("[UPN QR]"));
            } else if (line.startsWith("{C{C{") && line.endsWith("}C}C}")) {
                // Every occurrence of both markers is removed, then the text is centred within 32
                // columns.
                document.append(new RowFormatter(WIDTH).centerString(
                        line.replace("{C{C{", "").replace("}C}C}", "")));
            } else if (line.startsWith("{!{!{") && line.endsWith("}!}!}")) {
                // Emphasis markers are stripped; the text is shown as is.
                document.append(line.replace("{!{!{", "").replace("}!}!}", ""));
            } else {
                document.append(line);
            }
            // Every line ends with a newline, the last one included.
            document.append("\n");
        }
        return document.toString();
    }
}
