/*
 * An immutable pair of the header and the invoice, which signedRequest reads, header first, to
 * build one InvoiceRequest document. Neither reference is checked for null here.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;

public class SFurs_InvoiceRequest {
    private final SFurs_Header header;
    private final SFurs_Invoice invoice;

    public SFurs_InvoiceRequest(SFurs_Header header, SFurs_Invoice invoice) {
        this.header = header;
        this.invoice = invoice;
    }

    public SFurs_Header getHeader() {
        return header;
    }

    public SFurs_Invoice getInvoice() {
        return invoice;
    }
}
