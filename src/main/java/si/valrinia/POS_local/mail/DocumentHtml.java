/*
 * Turns a POS document into a standalone HTML page for mailing. Each line is offered first to the
 * FURS and then to the UPN content extractor. A line that yields content is encoded into a QR
 * matrix and drawn as an inline SVG. Any other line, or one whose encoding fails, is laid out by
 * DocumentPreviewText and escaped. Every piece ends up inside page's monospace pre block, so
 * whatever goes into the body must already be escaped or be generated markup.
 */
package si.valrinia.POS_local.mail;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Collections;
import java.util.List;

import si.valrinia.POS_local.printing.DocumentPreviewText;
import si.valrinia.POS_local.printing.printer.FursQrCodeRenderer;
import si.valrinia.POS_local.printing.printer.FursQrMatrix;
import si.valrinia.POS_local.printing.printer.UpnQrCode;

/**
 * HTML body for a POS document sent by mail. Lines that carry FURS or UPN QR content are drawn
 * as inline SVG QR codes; every other line is rendered through {@link DocumentPreviewText#of}
 * and escaped.
 */
public final class DocumentHtml {
    /**
     * Displayed width and height of each SVG in pixels; the viewBox scales the module grid to fit.
     */
    private static final int QR_PIXELS = 180;
    private static final int UPN_QR_PIXELS = 260;

    private DocumentHtml() {
    }

    /** Wraps already rendered text in a page; the text is escaped first. */
    public static String of(String title, String renderedText) {
        // A null text gives a page with an empty pre block.
        return page(title, escape(renderedText == null ? "" : renderedText));
    }

    public static String of(String title, List<String> document) {
        StringBuilder body = new StringBuilder();
        for (String line : document) {
            String fursContent = FursQrCodeRenderer.contentOf(line);
            String upnContent = UpnQrCode.contentOf(line);
            // FURS content wins when it is non-empty; otherwise UPN content is tried when it is
            // non-null. A null svg, from no content or from a rejected encoding, sends the line
            // down the text path.
            String svg = fursContent == null || fursContent.isEmpty() ? (upnContent == null ? null : upnSvg(upnContent)) : qrSvg(fursContent);
            if (svg != null) {
                // The block span centers the code inside the inline-block pre.
                body.append("<span style=\"display:block;text-align:center;\">").append(svg).append("</span>");
            } else {
                // Text lines go through the shared preview layout and are escaped here.
                body.append(escape(DocumentPreviewText.of(Collections.singletonList(line))));
            }
        }
        return page(title, body.toString());
    }

    static String qrSvg(String fursContent) {
        final ByteMatrix matrix;
        try {
            matrix = FursQrMatrix.encode(fursContent);
        } catch (Exception rejectedContent) {
            return null;
        }
        // Cells equal to 1 are dark, and a quiet zone of 4 modules is added around the grid.
        return svg(matrix.getWidth(), 4, (x, y) -> matrix.get(x, y) == 1, QR_PIXELS, "FURS QR");
    }

    static String upnSvg(String payload) {
        final BitMatrix matrix;
        try {
            matrix = UpnQrCode.encode(payload);
        } catch (Exception rejectedPayload) {
            return null;
        }
        return svg(matrix.getWidth(), 2, matrix::get, UPN_QR_PIXELS, "UPN QR");
    }

    private static String svg(int size, int quiet, Modules modules, int pixels, String name) {
        // Example: a 21-module grid with quiet 4 gives total 29, so the viewBox is 0 0 29 29, and
        // a dark cell at (0, 0) adds M4 4h1v1h-1z, a unit square shifted by the quiet zone.
        final int total = size + 2 * quiet;
        final StringBuilder path = new StringBuilder();
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if (modules.dark(x, y)) path.append('M').append(x + quiet).append(' ').append(y + quiet).append("h1v1h-1z");
        // The white rect also fills the quiet zone, and crispEdges asks the renderer not to
        // antialias the square edges.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + pixels
                + "\" height=\"" + pixels + "\" viewBox=\"0 0 " + total + " " + total
                + "\" shape-rendering=\"crispEdges\" role=\"img\" aria-label=\"" + name + "\">"
                + "<rect width=\"" + total + "\" height=\"" + total + "\" fill=\"#ffffff\"/>"
                + "<path fill=\"#000000\" d=\"" + path + "\"/></svg>";
    }

    private static String page(String title, String body) {
        // Only the title is escaped here; the body is inserted as given.
        return "<!DOCTYPE html>\n<html lang=\"sl\">\n<head>\n"
                + "<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + escape(title) + "</title>\n</head>\n"
                + "<body style=\"margin:0;padding:16px;background:#f4f4f7;\">\n"
                + "<pre style=\"display:inline-block;margin:0;padding:16px 20px;background:#ffffff;"
                + "border:1px solid #e0e0e8;font-family:'Courier New',Courier,monospace;"
                + "font-size:14px;line-height:1.35;color:#222222;\">" + body + "</pre>\n"
                + "</body>\n</html>\n";
    }

    /**
     * Escapes the four characters that matter in element text and in double-quoted attributes. The
     * value must not be null, because its length is read first.
     */
    static String escape(String value) {
        final StringBuilder escaped = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            switch (character) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(character);
            }
        }
        return escaped.toString();
    }

    private interface Modules {
        boolean dark(int x, int y);
    }
}
