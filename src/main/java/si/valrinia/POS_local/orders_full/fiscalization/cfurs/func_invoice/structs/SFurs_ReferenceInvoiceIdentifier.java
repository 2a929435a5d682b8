/*
 * Holds the same three strings as SFurs_InvoiceIdentifier, but as a separate type for referenced
 * invoices. signedRequest passes them through the same identifier helper, so both types are
 * written with identical element names under different parents.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

public class SFurs_ReferenceInvoiceIdentifier {
    private final String businessPremiseId;
    private final String electronicDeviceId;
    private final String invoiceNumber;

    public SFurs_ReferenceInvoiceIdentifier(String businessPremiseId, String electronicDeviceId, String invoiceNumber) {
        this.businessPremiseId = businessPremiseId;
        this.electronicDeviceId = electronicDeviceId;
        this.invoiceNumber = invoiceNumber;
    }

    public String getBusinessPremiseId() {
        return businessPremiseId;
    }

    public String getElectronicDeviceId() {
        return electronicDeviceId;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }
}
