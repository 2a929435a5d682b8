/*
 * Builds FURS SOAP requests as namespace-aware DOM trees and reads fields back out of FURS
 * answers. request starts a fresh document and returns the request element, and add, addOptional
 * and header append fu-prefixed children under it; dateTime, date and amount give the text forms
 * of values. The caller then signs the request element and turns the document into text with
 * toString, while readHeader and readError pull values from an answer by local name.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Error;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;

/**
 * Writes FURS SOAP requests (namespace http://www.fu.gov.si/, prefix fu) and reads their answers.
 * The request element carries Id="data", which its enveloped signature refers to.
 */
public final class FursXml {
    public static final String NS = "http://www.fu.gov.si/";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * The Id value put on each request element; the signature's reference is "#" followed by this
     * value.
     */
    public static final String DATA_ID = "data";

    private FursXml() {
    }

    /** A new document Envelope/Body/fu:name; returns the fu:name element. */
    public static Element request(String name) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element envelope = doc.createElementNS(SOAP_NS, "soapenv:Envelope");
        // The fu prefix is declared once on the envelope, so the fu children need no declaration
        // of their own.
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:fu", NS);
        doc.appendChild(envelope);
        Element body = doc.createElementNS(SOAP_NS, "soapenv:Body");
        envelope.appendChild(body);
        Element request = doc.createElementNS(NS, "fu:" + name);
        // A plain attribute with no namespace; XmlSigner later marks it as the DOM's ID attribute
        // so that the signature reference can find it.
        request.setAttribute("Id", DATA_ID);
        body.appendChild(request);
        return request;
    }

    public static Element add(Element parent, String name) {
        Element child = parent.getOwnerDocument().createElementNS(NS, "fu:" + name);
        parent.appendChild(child);
        return child;
    }

    public static Element add(Element parent, String name, String text) {
        Element child = add(parent, name);
        // A null value still writes the element, left empty, so required elements are never
        // dropped.
        child.setTextContent(text == null ? "" : text);
        return child;
    }

    /** Adds the element only when the text is not blank (for optional elements). */
    public static void addOptional(Element parent, String name, String text) {
        if (text != null && !text.trim().isEmpty()) add(parent, name, text);
    }

    public static void header(Element parent, SFurs_Header header) {
        Element h = add(parent, "Header");
        add(h, "MessageID", header.getMessageId());
        add(h, "DateTime", dateTime(header.getDateTime()));
    }

    public static String dateTime(Date date) {
        // A new formatter is made on each call because SimpleDateFormat keeps state; the output
        // has no zone and uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(date);
    }

    public static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date);
    }

    public static String amount(double value) {
        // Locale.ROOT keeps a dot as the separator: 12.5 gives "12.50" and 3.456 gives "3.46".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    public static String toString(Document doc) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /** Text of the first element with this local name, whatever its prefix; null when absent. */
    public static String text(Document doc, String localName) {
        // Walks every element in document order, so the first match wins; without a colon indexOf
        // gives -1 and the whole name is compared, while "fu:MessageID" is cut after the colon to
        // "MessageID".
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Node node = all.item(i);
            String name = node.getNodeName();
            if (localName.equals(name.substring(name.indexOf(':') + 1))) return node.getTextContent().trim();
        }
        return null;
    }

    public static SFurs_Header readHeader(Document doc) {
        String messageId = text(doc, "MessageID");
        String dateTime = text(doc, "DateTime");
        Date date = null;
        try {
            if (dateTime != null) {
                // Only the first 19 characters, the length of this pattern's output, are parsed,
                // so fractional seconds or a zone offset after them are dropped.
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
                        .parse(dateTime.length() > 19 ? dateTime.substring(0, 19) : dateTime);
            }
        } catch (Exception ignored) {
            // an unreadable time is left out
        }
        return new SFurs_Header(messageId, date);
    }

    /** The Error element, or null when the answer has none. */
    public static SFurs_Error readError(Document doc) {
        String code = text(doc, "ErrorCode");
        String message = text(doc, "ErrorMessage");
        // Either text alone is enough to make an error, with the other one left null.
        return code == null && message == null ? null : new SFurs_Error(code, message);
    }
}
