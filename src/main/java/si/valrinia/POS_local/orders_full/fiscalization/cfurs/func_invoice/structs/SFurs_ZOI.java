/*
 * The immutable input of calculateZOI. It concatenates the fields with no separators, in the same
 * order as the constructor takes them.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.util.Date;

/** The invoice data the protective mark (ZOI) is signed over. */
public class SFurs_ZOI {
    /**
     * Taken as text, so it is signed exactly as stored, including any leading zeros.
     */
    private final String tax_number;
    /**
     * Formatted as dd.MM.yyyy HH:mm:ss in the device's default time zone, so seconds are kept and
     * milliseconds are dropped.
     */
    private final Date invoice_date;
    private final String invoice_number;
    private final String business_premise_id;
    private final String electronic_device_id;
    /**
     * Formatted by FursXml.amount, the same helper used for InvoiceAmount in the request.
     */
    private final double invoice_amount;

    public SFurs_ZOI(String tax_number, Date invoice_date, String invoice_number,
                     String business_premise_id, String electronic_device_id, double invoice_amount) {
        this.tax_number = tax_number;
        this.invoice_date = invoice_date;
        this.invoice_number = invoice_number;
        this.business_premise_id = business_premise_id;
        this.electronic_device_id = electronic_device_id;
        this.invoice_amount = invoice_amount;
    }

    public String getTax_number() {
        return tax_number;
    }

    public Date getInvoice_date() {
        return invoice_date;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public String getBusiness_premise_id() {
        return business_premise_id;
    }

    public String getElectronic_device_id() {
        return electronic_device_id;
    }

    public double getInvoice_amount() {
        return invoice_amount;
    }
}
