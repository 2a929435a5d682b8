/*
 * Void request body holding only the void's transaction identifier and a deadline; by default Gson
 * leaves unset fields out of its JSON.
 */
package si.valrinia.POS_local.ellypos.ellymodels;

import java.util.Date;

/** Body that voids an earlier payment. */
public class EllyVoidRequestModel {
    private String ecrTransactionId;
    private Date mustAcceptBy;

    public void setEcrTransactionId(String ecrTransactionId) {
        this.ecrTransactionId = ecrTransactionId;
    }

    public void setMustAcceptBy(Date mustAcceptBy) {
        this.mustAcceptBy = mustAcceptBy;
    }
}
