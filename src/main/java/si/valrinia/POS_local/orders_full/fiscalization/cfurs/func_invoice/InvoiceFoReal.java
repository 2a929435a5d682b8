/*
 * Fiscalizes one order against the FURS invoice service and writes the outcome back into the order
 * view model. `regular` and `doWithReference` both funnel into `doIt`; they differ only in the
 * supplier of reference invoices, which returns null or a one-element list. `doIt` validates the
 * order, computes the tax breakdown and total, derives the ZOI, and sends the request. On a first
 * attempt it stores the QR code, ZOI and company tax number on the order and fires the callback;
 * on a later attempt it insists that the recomputed ZOI matches. A successful response stores the
 * raw XML and the EOR, and a non-empty EOR blocks any further attempt.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_Invoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_QRCode;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ReferenceInvoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ReferenceInvoiceIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ZOI;

public class InvoiceFoReal {

    /**
     * The company tax number, premise ID and device ID feed both the ZOI and the request. The
     * callback receives the newly computed ZOI only on a first submission.
     */
    public InvoiceFoReal(boolean isFursProduction, String companyTaxnumber, String businessPremiseId, String electronicDeviceId, Consumer<String> onZOICalculated) {
        this.isProduction = isFursProduction;
        this.companyTaxnum = companyTaxnumber;
        this.businessPremiseId = businessPremiseId;
        this.electronicDeviceId = electronicDeviceId;
        this.onZOICalculated = onZOICalculated;
    }

    public void regular(Context context, OrderViewModel orderViewModel) throws Exception {

        // A supplier returning null means the request carries no reference invoices.
        this.doIt(context, orderViewModel, () -> null);
    }

    /**
     * Fails before any work if the referenced order has no date. Otherwise the referenced premise
     * and device IDs fall back to this instance's values when null or blank; for example, a
     * reference premise of "  " becomes this.businessPremiseId.
     */
    public void doWithReference(Context context, OrderViewModel orderViewModel, OrderViewModel referenceOrderViewModel) throws Exception {
        if (referenceOrderViewModel.getDate() == null) {
            throw new Exception("Prvotni račun nima datuma izdaje, zato storna ni mogoče fiskalizirati.");
        } else {
            // The lambda is only evaluated inside createRequest, so the reference order's values
            // are read when the request is composed, after ZOI handling.
            this.doIt(context, orderViewModel, () -> {
                List list = new ArrayList();
                list.add(new SFurs_ReferenceInvoice(new SFurs_ReferenceInvoiceIdentifier(orElse(referenceOrderViewModel.getBusinessPremiseId(), this.businessPremiseId), orElse(referenceOrderViewModel.getElectronicDeviceId(), this.electronicDeviceId), referenceOrderViewModel.getInvoiceNumber()), referenceOrderViewModel.getDate()));
                return list;
            });
        }
    }

    // returns value unless it is null or blank, otherwise the fallback
    private static String orElse(String value, String fallback) {
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        return fallback;
    }

    /**
     * Null and "" are treated alike for every field checked. A non-empty EOR means the order was
     * already fiscalized, so a second fiscalization is refused.
     */
    public void checkValid(OrderViewModel o) throws Exception {
        if (o.getEor() != null && !o.getEor().equals("")) {
            throw new Exception("Ne morem fiskalizirati računa, ki je bil že fiskaliziran");
        }
        if (o.getDate() == null) {
            throw new Exception("Ne morem fiskalizirati računa, ki je brez datuma.");
        }
        if (o.getInvoiceNumber() == null || o.getInvoiceNumber().equals("")) {
            throw new Exception("Ne morem fiskalizirati računa, ki nima številke.");
        }
        if (o.getIzstavljalecTaxnum() == null || o.getIzstavljalecTaxnum().equals("")) {
            throw new Exception("Ne morem fiskalizirati računa, ki nima izstavljalca");
        }
    }


    /**
     * Set only after fursInvoice returns. setResultToOrderViewModel reads the raw XML from it, so
     * it must be assigned before that call.
     */
    public SFurs_Invoice_Context result;
    boolean isProduction;
    private String companyTaxnum;
    private String businessPremiseId;
    private String electronicDeviceId;
    Consumer<String> onZOICalculated;

    public void doIt(Context context, OrderViewModel orderViewModel, Callable<List<SFurs_ReferenceInvoice>> referenceInvoices) throws Exception {
        checkValid(orderViewModel);

        // A new CFurs is created on each call, but all of them share the persisted certificate
        // singleton.
        CFurs cfurs = new CFurs(this.isProduction, PersistedFiscallizationCertificate.getInstance());

        CFurs_Invoice cFurs_invoice = new CFurs_Invoice(cfurs, context);

        SFurs_TaxesPerSeller invoiceTaxes = new TotalPrice_ByTaxClass_OrderViewModel().Execute(orderViewModel);


        // The gross total is the sum of VAT amounts plus the sum of taxable bases plus the exempt
        // amount. For example, one line with base 100 and tax 22 gives 122.
        double total_amount = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(invoiceTaxes) +
                TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(invoiceTaxes);

        ArrayList<SFurs_TaxesPerSeller> taxes = new ArrayList<>();

        // non-VAT payers report an empty tax breakdown
        SFurs_TaxesPerSeller founds = GPersistentFursData.Get("fiscalization").isDavcniZavezanec() ?
                invoiceTaxes : new SFurs_TaxesPerSeller();
        // The list always holds exactly one entry, which is empty for non-payers.
        taxes.add(founds);

        // A ZOI already stored on the order marks this call as a resubmission of an earlier
        // attempt.
        boolean isSubsequent = isSubsequentSubmit(orderViewModel);


        // create ZOI
        SFurs_ZOI zoi_data = new SFurs_ZOI(
                this.companyTaxnum,
                orderViewModel.getDate(),
                orderViewModel.getInvoiceNumber(),
                this.businessPremiseId,
                this.electronicDeviceId,
                total_amount
        );

        // The ZOI is derived only from the fields in zoi_data, so recomputing it on a resubmit
        // must reproduce the stored value.
        String ZOI = cFurs_invoice.calculateZOI(
                zoi_data
        );

        // check if stored (precalculated zoi is correct)
        if (isSubsequent) {
            // A mismatch means the amount, number, date or IDs changed since the first attempt.
            // The call aborts before anything is sent.
            if (!orderViewModel.getZoi().equals(ZOI)) {
                throw new Exception("Kritična napaka! Postavke računa so se spremenile po tem ko je bil kreiran! (ZOI ni isti kot prej)");
            }
        } else {
            // The QR text combines the ZOI, the company tax number and the invoice date taken from
            // zoi_data.
            String QRCode = (new SFurs_QRCode(
                    ZOI,
                    companyTaxnum,
                    zoi_data.getInvoice_date()
            )).getQRCodeText();

            // store values in order view model
            orderViewModel.setQrCode(QRCode);
            orderViewModel.setZoi(ZOI);
            orderViewModel.setCompanyTaxNumber(companyTaxnum);

            // Fires after the ZOI is stored on the order but before sending, so the caller sees it
            // even when the send later throws or is rejected.
            this.onZOICalculated.accept(ZOI);
        }


        SFurs_InvoiceRequest request = createRequest(orderViewModel, zoi_data, ZOI, taxes, isSubsequent, referenceInvoices);

        // send invoice to FURS
        SFurs_Invoice_Context context1 = cFurs_invoice.fursInvoice(
                request
        );
        this.result = context1;

        SFurs_InvoiceResponse response = result.getResponse();

        // A null response shows a toast and returns without throwing. The order keeps its ZOI but
        // gets no EOR, so checkValid still allows another attempt, which will then count as
        // subsequent.
        boolean end = printOut(context, response);
        if (end) return;
        // A rejection throws with the service's code and message. As with a null response, the
        // order keeps its ZOI and has no EOR.
        if (response.getError() != null) {
            throw new Exception("FURS je zavrnil račun: " + response.getError().getError_code() + " " + response.getError().getError_message());
        }


        // set results
        setResultToOrderViewModel(orderViewModel, zoi_data, ZOI, response);

    }

    /**
     * Copies the raw request and response XML from result together with the EOR. The non-empty EOR
     * is what makes checkValid refuse any later attempt.
     */
    private void setResultToOrderViewModel(OrderViewModel orderViewModel, SFurs_ZOI zoi_data, String ZOI, SFurs_InvoiceResponse response) {
        orderViewModel.setXmlFursRequest(this.result.getOriginalXmlRequest());
        orderViewModel.setXmlFursResponse(this.result.getOriginalXmlResponse());
        orderViewModel.setEor(response.getUniqueInvoiceId());

    }

    /**
     * Returns true only when the response is null, after showing a long toast; doIt then stops.
     * Any non-null response returns false, whether or not it carries an error.
     */
    private boolean printOut(Context context, SFurs_InvoiceResponse response) {
        StringBuilder message = new StringBuilder();

        if (response != null) {

            message.append("ID: ").append(response.getHeader().getMessageId()).append("\n");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            message.append("DATE: ").append(f.format(response.getHeader().getDateTime())).append("\n");

            message.append("UNIQUEINVOICEID (ROI): ").append(response.getUniqueInvoiceId()).append("\n");
            if (response.getError() == null) {
                message.append("ERROR: NONE");
            } else {
                message.append("ERROR CODE: ").append(response.getError().getError_code()).append("\n");
                message.append("ERROR MESSAGE: ").append(response.getError().getError_message());
            }
        } else {
            message.append("INVOICE: NO RESPONSE");
            Toast.makeText(context, message.toString(), Toast.LENGTH_LONG).show(); // TODO: use lang strings
            return true;
        }

        return false;
    }

    /**
     * True only for a non-null, non-empty stored ZOI. A blank string of spaces still counts as
     * present.
     */
    static boolean isSubsequentSubmit(OrderViewModel orderViewModel) {
        return orderViewModel.getZoi() != null && !orderViewModel.getZoi().isEmpty();
    }

    /**
     * Prefers getTxtDavcnaSt with all whitespace removed; for example, "12 34" becomes "1234". If
     * that value is null or blank, it falls back to getBuyerTaxNumber, also whitespace-stripped.
     */
    static String customerVatNumber(OrderViewModel orderViewModel) {
        String stripped = orderViewModel.getTxtDavcnaSt() == null ? "" :
                orderViewModel.getTxtDavcnaSt().replaceAll("\\s+", "");
        if (!stripped.isEmpty()) return stripped;

        return orderViewModel.getBuyerTaxNumber().replaceAll("\\s+", "");
    }

    /**
     * The invoice amount is used for both the total and the payable amount, with a subsidy of 0.
     * The reference supplier is called here, and any exception it throws propagates out of doIt.
     */
    private SFurs_InvoiceRequest createRequest(OrderViewModel orderViewModel, SFurs_ZOI zoi_data, String ZOI, ArrayList<SFurs_TaxesPerSeller> taxes, boolean isSubsequent, Callable<List<SFurs_ReferenceInvoice>> referenceInvoices) throws Exception {

        // compose all data into request structure
        return new SFurs_InvoiceRequest(
                // header
                new SFurs_Header(),
                // invoice
                new SFurs_Invoice(
                        companyTaxnum, // tax number of issuing company
                        // general invoice data
                        zoi_data.getInvoice_date(), // date and time of invoice issuing
                        "B",
                        // invoice issuer identification
                        new SFurs_InvoiceIdentifier(
                                zoi_data.getBusiness_premise_id(), // business premise ID
                                zoi_data.getElectronic_device_id(), // electronic device ID
                                zoi_data.getInvoice_number()
                        ),
                        // invoice receiver identification
                        customerVatNumber(orderViewModel),

                        // information of invoice amounts
                        zoi_data.getInvoice_amount(),
                        0d, // double subsidized_amount (subvencija)
                        zoi_data.getInvoice_amount(),
                        taxes,// list of tax (VAT) breakdown per seller and VAT rate with VAT rates and amounts
                        orderViewModel.getIzstavljalecTaxnum(), // issuer tax number


                        // yes/no setting
                        false, // flag for special invoice scheme


                        // protection elements
                        ZOI, // protection code of issuer ZOI
                        isSubsequent, // flag for subsequent invoice submit
                        referenceInvoices.call(), //References to correcting invoices, nullable
                        null,
                        ""
                )
        );
    }
}
