/*
 * An immutable result built by fursInvoice from one answer document. The header, the
 * UniqueInvoiceID text and the error part are each read from that document and stored as given.
 * This class does not decide success; callers inspect the id and the error.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Error;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;

/** FURS answer to an invoice: the EOR (unique invoice id), or an error. */
public class SFurs_InvoiceResponse {
    private final SFurs_Header header;
    private final String uniqueInvoiceId;
    private final SFurs_Error error;

    public SFurs_InvoiceResponse(SFurs_Header header, String uniqueInvoiceId, SFurs_Error error) {
        this.header = header;
        this.uniqueInvoiceId = uniqueInvoiceId;
        this.error = error;
    }

    public SFurs_Header getHeader() {
        return header;
    }

    public String getUniqueInvoiceId() {
        return uniqueInvoiceId;
    }

    public SFurs_Error getError() {
        return error;
    }
}
