package si.valrinia.POS_local.ellypos.ellymodels;

import java.util.Date;

/** A payment as the cloud reports it; the slip is there once the payment is done. */
public class EllyPaymentResponseModel {
    private String ecrTransactionId;
    private String terminalId;
    private String referenceNo;
    private String transactionId;
    private String currency;
    private String status;
    private String failureReason;
    private Date mustAcceptBy;
    private String paymentProvider;
    private String cardBrand;
    private Slip slip;

    /** The printed slip: the merchant's original and the customer's copy. */
    public static class Slip {
        private SlipText original;
        private SlipText copy;

        public SlipText getOriginal() {
            return original;
        }

        public SlipText getCopy() {
            return copy;
        }
    }

    /** One slip, laid out for a narrow and a wide printer. */
    public static class SlipText {
        private String textDataNarrow;
        private String textDataWide;

        public String getTextDataNarrow() {
            return textDataNarrow;
        }

        public String getTextDataWide() {
            return textDataWide;
        }
    }

    public String getEcrTransactionId() {
        return ecrTransactionId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getStatus() {
        return status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public Date getMustAcceptBy() {
        return mustAcceptBy;
    }

    public String getPaymentProvider() {
        return paymentProvider;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public Slip getSlip() {
        return slip;
    }
}
