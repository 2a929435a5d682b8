/*
 * Request body for starting a payment, filled only through setters. With Gson's defaults, the
 * field names here become the JSON keys.
 */
package si.valrinia.POS_local.ellypos.ellymodels;

import java.util.Date;
import java.util.List;

/** Body that starts a payment on a terminal. The amount is text, e.g. "12.50". */
public class EllyPaymentRequestModel {
    private String ecrTransactionId;
    private String terminalId;
    private String referenceNo;
    private String currency;
    private String amount;
    /**
     * Written by JsonService as UTC ISO-8601 text, for example "2024-05-01T10:15:30.000Z".
     */
    private Date mustAcceptBy;
    /**
     * Typed as List<Object>, so Gson serializes each item by its runtime class. Gson leaves fields
     * that are still null out of its output by default.
     */
    private List<Object> items;

    public void setEcrTransactionId(String ecrTransactionId) {
        this.ecrTransactionId = ecrTransactionId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMustAcceptBy(Date mustAcceptBy) {
        this.mustAcceptBy = mustAcceptBy;
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }
}
