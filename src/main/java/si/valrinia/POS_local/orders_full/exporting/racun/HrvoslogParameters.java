/*
 * Collects the fields of one exported invoice through setters only; nothing here reads them back,
 * and any field that is never set stays null.
 */
package si.valrinia.POS_local.orders_full.exporting.racun;

import java.util.ArrayList;

import si.valrinia.POS_local.entry.ValriniaOperater;

/** The invoice as it is sent to Valrinia (JSON body of the "-eslog.xml" upload). */
public class HrvoslogParameters {
    private String externalId;
    private String invoiceId;
    private String buyerTaxnum;
    private String dateOfIssue;
    /**
     * The operator and the payment method are held as whole objects, not as plain text fields.
     */
    private ValriniaOperater valriniaUser;
    private NacinPlacila paymentMethod;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show in this
     * object.
     */
    private ArrayList<MaloprodajnaValriniaPostavka> specifications;

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setBuyerTaxnum(String buyerTaxnum) {
        this.buyerTaxnum = buyerTaxnum;
    }

    public void setDateOfIssue(String dateOfIssue) {
        this.dateOfIssue = dateOfIssue;
    }

    public void setValriniaUser(ValriniaOperater valriniaUser) {
        this.valriniaUser = valriniaUser;
    }

    public void setPaymentMethod(NacinPlacila paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setSpecifications(ArrayList<MaloprodajnaValriniaPostavka> specifications) {
        this.specifications = specifications;
    }
}
