/*
 * An immutable pair read by signedRequest. The identifier becomes ReferenceInvoiceIdentifier, and
 * the date is written as ReferenceInvoiceIssueDateTime through FursXml.dateTime.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.util.Date;

/** The invoice a storno refers to, with its issue time. */
public class SFurs_ReferenceInvoice {
    /**
     * Must be non-null when used in a request, because its getters are called without a check.
     */
    private final SFurs_ReferenceInvoiceIdentifier identifier;
    private final Date issueDateTime;

    public SFurs_ReferenceInvoice(SFurs_ReferenceInvoiceIdentifier identifier, Date issueDateTime) {
        this.identifier = identifier;
        this.issueDateTime = issueDateTime;
    }

    public SFurs_ReferenceInvoiceIdentifier getIdentifier() {
        return identifier;
    }

    public Date getIssueDateTime() {
        return issueDateTime;
    }
}
