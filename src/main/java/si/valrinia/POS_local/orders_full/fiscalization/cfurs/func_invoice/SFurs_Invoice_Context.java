/*
 * An immutable record built by CFurs_Invoice.fursInvoice from one exchange. All three fields are
 * final and are only read back through getters.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceResponse;

/** One invoice exchange with FURS: the parsed answer and both messages as sent and received. */
public class SFurs_Invoice_Context {
    private final SFurs_InvoiceResponse response;
    /**
     * The request as serialised after signing and before sending, so it includes the signature.
     */
    private final String originalXmlRequest;
    /**
     * The answer re-serialised from the returned DOM document, not the raw bytes that were
     * received.
     */
    private final String originalXmlResponse;

    public SFurs_Invoice_Context(SFurs_InvoiceResponse response, String originalXmlRequest, String originalXmlResponse) {
        this.response = response;
        this.originalXmlRequest = originalXmlRequest;
        this.originalXmlResponse = originalXmlResponse;
    }

    public SFurs_InvoiceResponse getResponse() {
        return response;
    }

    public String getOriginalXmlRequest() {
        return originalXmlRequest;
    }

    public String getOriginalXmlResponse() {
        return originalXmlResponse;
    }
}
