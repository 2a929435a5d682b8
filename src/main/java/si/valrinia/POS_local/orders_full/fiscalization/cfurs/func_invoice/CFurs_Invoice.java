/*
 * Turns invoice data into a signed InvoiceRequest document and exchanges it through the CFurs
 * object given to the constructor, which does both the signing and the network call. fursInvoice
 * runs signedRequest, serialises the signed document, sends it and parses the single answer.
 * calculateZOI stands apart from that path and signs its own text.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import android.content.Context;
import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.FursXml;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_Invoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ReferenceInvoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ZOI;

/**
 * Computes an invoice's protective mark (ZOI) and sends the signed InvoiceRequest to FURS
 * (SOAPAction /invoices).
 */
public class CFurs_Invoice {
    static final String SOAP_ACTION = "/invoices";

    /**
     * Shared by every method: sign is used for the ZOI, signXml for requests and fursExecute for
     * the exchange.
     */
    private final CFurs cfurs;
    private final Context context;

    public CFurs_Invoice(CFurs cfurs, Context context) {
        this.cfurs = cfurs;
        this.context = context;
    }

    /**
     * ZOI = MD5, as 32 hex digits, of the RSA-SHA256 signature of tax number, issue time
     * (dd.MM.yyyy HH:mm:ss), invoice number, premise, device and amount, written one after another.
     */
    public String calculateZOI(SFurs_ZOI zoi) throws Exception {
        // Fields are joined without separators, in this fixed order. Locale.ROOT keeps the date
        // text the same whatever the device locale is, and the default time zone applies. The
        // amount uses the same FursXml.amount formatting as InvoiceAmount in the request.
        String data = zoi.getTax_number()
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(zoi.getInvoice_date())
                + zoi.getInvoice_number()
                + zoi.getBusiness_premise_id()
                + zoi.getElectronic_device_id()
                + FursXml.amount(zoi.getInvoice_amount());
        // The decode treats the result of cfurs.sign as Base64 text. The MD5 is taken over the raw
        // signature bytes, not over that text, and malformed Base64 makes decode throw
        // IllegalArgumentException.
        byte[] signature = Base64.decode(cfurs.sign(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        StringBuilder hex = new StringBuilder();
        // Masking maps each signed byte to 0–255, so %02x gives two lower-case digits: byte -1
        // gives ff and 10 gives 0a. The 16 MD5 bytes therefore yield 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(signature)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public SFurs_Invoice_Context fursInvoice(SFurs_InvoiceRequest request) throws Exception {
        Document doc = signedRequest(request);
        // The request text is captured before sending, so it is the signed document exactly as it
        // is handed to fursExecute.
        String sent = FursXml.toString(doc);
        Document answer = cfurs.fursExecute(SOAP_ACTION, doc);
        // The header, the UniqueInvoiceID text and the error part all come from the same answer.
        // This method does not decide success; callers inspect the response.
        SFurs_InvoiceResponse response = new SFurs_InvoiceResponse(
                FursXml.readHeader(answer), FursXml.text(answer, "UniqueInvoiceID"), FursXml.readError(answer));
        return new SFurs_Invoice_Context(response, sent, FursXml.toString(answer));
    }

    /**
     * Package-private, and builds the signed document without any network call. Elements appear in
     * the order they are appended here, and signing comes last, after every element is in place.
     */
    Document signedRequest(SFurs_InvoiceRequest request) throws Exception {
        Element root = FursXml.request("InvoiceRequest");
        FursXml.header(root, request.getHeader());

        SFurs_Invoice invoice = request.getInvoice();
        Element i = FursXml.add(root, "Invoice");
        FursXml.add(i, "TaxNumber", invoice.getTaxNumber());
        // The issue time goes through FursXml.dateTime here, not through the dd.MM.yyyy HH:mm:ss
        // text that calculateZOI signs.
        FursXml.add(i, "IssueDateTime", FursXml.dateTime(invoice.getIssueDateTime()));
        FursXml.add(i, "NumberingStructure", invoice.getNumberingStructure());
        identifier(FursXml.add(i, "InvoiceIdentifier"), invoice.getInvoiceIdentifier().getBusinessPremiseId(),
                invoice.getInvoiceIdentifier().getElectronicDeviceId(), invoice.getInvoiceIdentifier().getInvoiceNumber());
        // CustomerVATNumber and SpecialNotes are the only fields passed to addOptional; all others
        // use add.
        FursXml.addOptional(i, "CustomerVATNumber", invoice.getCustomerVATNumber());
        FursXml.add(i, "InvoiceAmount", FursXml.amount(invoice.getInvoiceAmount()));
        // Left out only when exactly zero; negative amounts are still written.
        if (invoice.getReturnsAmount() != 0) FursXml.add(i, "ReturnsAmount", FursXml.amount(invoice.getReturnsAmount()));
        FursXml.add(i, "PaymentAmount", FursXml.amount(invoice.getPaymentAmount()));
        // Writes one TaxesPerSeller element per list entry. This list is iterated without a null
        // check, unlike the reference list below.
        for (SFurs_TaxesPerSeller taxes : invoice.getTaxesPerSeller()) {
            Element t = FursXml.add(i, "TaxesPerSeller");
            for (SFurs_VAT vat : taxes.getVat_list()) {
                Element v = FursXml.add(t, "VAT");
                FursXml.add(v, "TaxRate", FursXml.amount(vat.getTaxRate()));
                FursXml.add(v, "TaxableAmount", FursXml.amount(vat.getTaxableAmount()));
                FursXml.add(v, "TaxAmount", FursXml.amount(vat.getTaxAmount()));
            }
            if (taxes.getExempt_vat_taxable_amount() != 0) {
                FursXml.add(t, "ExemptVATTaxableAmount", FursXml.amount(taxes.getExempt_vat_taxable_amount()));
            }
        }
        FursXml.add(i, "OperatorTaxNumber", invoice.getOperatorTaxNumber());
        FursXml.add(i, "ForeignOperator", String.valueOf(invoice.isForeignOperator()));
        FursXml.add(i, "ProtectedID", invoice.getProtectedId());
        FursXml.add(i, "SubsequentSubmit", String.valueOf(invoice.isSubsequentSubmit()));
        // A null or empty list writes no ReferenceInvoice element.
        if (invoice.getReferenceInvoice() != null) {
            for (SFurs_ReferenceInvoice reference : invoice.getReferenceInvoice()) {
                Element r = FursXml.add(i, "ReferenceInvoice");
                identifier(FursXml.add(r, "ReferenceInvoiceIdentifier"), reference.getIdentifier().getBusinessPremiseId(),
                        reference.getIdentifier().getElectronicDeviceId(), reference.getIdentifier().getInvoiceNumber());
                FursXml.add(r, "ReferenceInvoiceIssueDateTime", FursXml.dateTime(reference.getIssueDateTime()));
            }
        }
        FursXml.addOptional(i, "SpecialNotes", invoice.getSpecialNotes());

        Document doc = root.getOwnerDocument();
        // Signs doc in place, locating the element by the root tag name and FursXml.DATA_ID, so
        // the returned document carries the signature.
        cfurs.signXml(context, doc, root.getTagName(), FursXml.DATA_ID);
        return doc;
    }

    /**
     * Writes the premise, device and number in that order. It serves both the invoice and each
     * reference, since both identifier types hold the same three strings.
     */
    private static void identifier(Element parent, String premise, String device, String number) {
        FursXml.add(parent, "BusinessPremiseID", premise);
        FursXml.add(parent, "ElectronicDeviceID", device);
        FursXml.add(parent, "InvoiceNumber", number);
    }
}
