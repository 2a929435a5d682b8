package si.valrinia.POS_local.data.sqlite.migration;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the FURS request and response XML files of an order.
 * <p>
 * Elements are matched by their local name, whatever prefix they carry. From the request it takes MessageID,
 * NumberingStructure, IssueDateTime, ProtectedID, InvoiceAmount and the VAT, FlatRateCompensation and OtherTaxes
 * elements (TaxRate, TaxableAmount, TaxAmount); from the response UniqueInvoiceID, DateTime and an optional
 * ErrorCode/ErrorMessage.
 */
public class FursXmlReader {

    /**
     * Parallel to TAX_KINDS: the element at index i is recorded under the kind at the same index,
     * so the two arrays must keep the same length and order.
     */
    private static final String[] TAX_ELEMENTS = {"VAT", "FlatRateCompensation", "OtherTaxes"};
    private static final String[] TAX_KINDS = {"VAT", "FlatRate", "Other"};

    /** Everything recovered from the two files. Any field may be {@code null} when the file lacks it. */
    public static class Facts {
        public String messageId;
        public String numberingStructure;
        public String issueDateTime;
        public String protectedId;
        /**
         * Null when the request has no InvoiceAmount; 0 when the element is present but holds no
         * number, because parseToCents never returns null.
         */
        public Long invoiceAmountCents;
        public final List<ParsedTax> taxes = new ArrayList<>();

        public String uniqueInvoiceId;
        public String confirmedAt;       // the response's DateTime
        public String errorText;         // only set when the response carries an error
    }

    /**
     * The two files are read independently, so a malformed request does not stop the response from
     * being read, and the reverse.
     */
    public Facts read(String requestXml, String responseXml) {
        Facts f = new Facts();
        readRequest(requestXml, f);
        readResponse(responseXml, f);
        return f;
    }

    /** Fill in the request-side facts. A malformed file leaves those fields {@code null}. */
    public void readRequest(String requestXml, Facts f) {
        Element request = parse(requestXml);
        if (request == null) return;

        f.messageId = text(request, "MessageID");
        f.numberingStructure = text(request, "NumberingStructure");
        f.issueDateTime = text(request, "IssueDateTime");
        f.protectedId = text(request, "ProtectedID");

        String amount = text(request, "InvoiceAmount");
        if (amount != null) f.invoiceAmountCents = Money.parseToCents(amount);

        // Taxes are grouped by kind: all VAT elements first, then FlatRateCompensation, then
        // OtherTaxes, each group in document order.
        for (int i = 0; i < TAX_ELEMENTS.length; i++) {
            for (Element tax : elements(request, TAX_ELEMENTS[i])) {
                f.taxes.add(readTax(tax, TAX_KINDS[i]));
            }
        }
    }

    /** Fill in the response-side facts. A malformed file leaves those fields {@code null}. */
    public void readResponse(String responseXml, Facts f) {
        Element response = parse(responseXml);
        if (response == null) return;

        f.uniqueInvoiceId = text(response, "UniqueInvoiceID");
        // Only an element named exactly DateTime matches, so IssueDateTime is never picked up
        // here; the first DateTime in document order wins.
        f.confirmedAt = text(response, "DateTime");

        String code = text(response, "ErrorCode");
        String message = text(response, "ErrorMessage");
        if (code != null || message != null) {
            // With only a code the text keeps a trailing space, e.g. "S001 "; with only a message
            // it is the message alone.
            f.errorText = (code == null ? "" : code + " ")
                + (message == null ? "" : message);
        }
    }

    /**
     * Children are looked up inside this tax element only, and only the first of each name counts.
     * An absent amount stays null, while an amount with no number in it becomes 0.
     */
    private ParsedTax readTax(Element tax, String kind) {
        ParsedTax out = new ParsedTax(kind);
        BigDecimal rate = Money.parseDecimal(text(tax, "TaxRate"));
        out.rate = rate == null ? null : rate.doubleValue();

        String taxable = text(tax, "TaxableAmount");
        if (taxable != null) out.taxableCents = Money.parseToCents(taxable);
        String taxAmount = text(tax, "TaxAmount");
        if (taxAmount != null) out.taxCents = Money.parseToCents(taxAmount);
        return out;
    }

    /**
     * Parses a file into its document element, without namespace awareness. Returns {@code null} on anything but
     * well-formed XML, making a failure indistinguishable from an absent file.
     */
    private static Element parse(String xml) {
        // Blank input is treated like an absent file without invoking the parser.
        if (xml == null || xml.trim().isEmpty()) return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);   // elements are matched by local name; plain DOM is sufficient

            // Must run before newDocumentBuilder(), since a builder takes its settings from the
            // factory when it is created.
            harden(factory);

            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file is treated as untrusted: DOCTYPE declarations and external entities are refused, so an entity
     * reference can neither read local files nor fetch a URL.
     */
    private static void harden(DocumentBuilderFactory factory) {
        // Each feature is set separately, so a parser that rejects one still receives the others.
        setFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
    }

    private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            // Throws ParserConfigurationException for a feature this implementation does not
            // support.
            factory.setFeature(feature, value);
        } catch (Exception ignored) {
            // The parser does not recognise this feature; it is skipped.
        }
    }

    /** The element itself and all descendants whose local name matches, however they are prefixed. */
    private static List<Element> elements(Element root, String localName) {
        List<Element> out = new ArrayList<>();
        collect(root, localName, out);
        return out;
    }

    private static void collect(Node node, String localName, List<Element> out) {
        // The root itself is tested first, so text(root, name) can return the root's own content;
        // the result is in depth-first document order.
        if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(localNameOf(node))) {
            out.add((Element) node);
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            collect(children.item(i), localName, out);
        }
    }

    private static String text(Element root, String localName) {
        List<Element> found = elements(root, localName);
        if (found.isEmpty()) return null;
        // Whitespace-only content counts as absent; otherwise the value is trimmed.
        String text = found.get(0).getTextContent();
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    private static String localNameOf(Node node) {
        String name = node.getNodeName();
        // Without namespace awareness the node name keeps its prefix, e.g. "fu:InvoiceAmount"
        // gives "InvoiceAmount". Only the part before the first colon is dropped.
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
