package si.valrinia.POS_local.orders_full.fiscalization;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.PremiseRegistration;
import si.valrinia.POS_local.data.sqlite.PremiseRegistrationStore;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.IFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.CFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Address;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BPIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_PropertyID;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_RealEstateBP;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier_Choice;

/**
 * Closes a business premise with FURS.
 *
 * <p>A closure is a {@code BusinessPremise} request sent through {@link CFurs} with the
 * given certificate. Must be called off the UI thread.</p>
 */
public final class PremiseClosure {

    /** The closing tag placed on the business-premise request. */
    public static final String CLOSING_TAG = "Z";

    private PremiseClosure() {}

    // =========================================================================================
    // Policy — a closed premise blocks issuing and fiscalizing invoices.
    // =========================================================================================

    /** True for the actions (createInvoice / fiscalization / storno) a closed premise blocks. */
    public static boolean blocks(String action) {
        // Matches are exact and case-sensitive. null or any other action name is not blocked.
        return "createInvoice".equals(action)
                || "fiscalization".equals(action)
                || "storno".equals(action);
    }

    /** The one consistent message users see whenever a closed premise blocks an action. */
    public static String closedMessage(si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData data) {
        return "Poslovni prostor " + data.getBusinessPremiseId()
                + " je bil zaprt " + closedOn(data) + "."
                + " Izdajanje in fiskalizacija računov na tej blagajni nista več mogoča,"
                + " dokler ne registrirate novega poslovnega prostora"
                + " (Nastavitve > Fiskalizacija).";
    }

    public static String closedOn(si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData data) {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe. It
        // uses the device's default locale and time zone. Call it only when isClosed() is true,
        // because closedAt 0 would format the epoch start.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(data.getClosedAt()));
    }

    /**
     * Build the closure request from the stored registration: the same tax number and premise
     * code as registration, the premise identifier, the given date and the closing tag.
     */
    public static SFurs_BusinessPremiseRequest request(FursFiscalData data, Date now) throws Exception {
        // close() already checks for null, but request() is public and can be called on its own.
        if (data == null) {
            throw new Exception("Poslovni prostor ni registriran, zato ga ni mogoče zapreti.");
        }
        // A value that is only whitespace counts as missing, the same as null.
        if (isEmpty(data.getTaxnum()) || isEmpty(data.getBusinessPremiseId())) {
            throw new Exception("Podatki o registraciji poslovnega prostora na napravi manjkajo.");
        }

        List<SFurs_SoftwareSupplier> softwareSupplier = new ArrayList<>();
        softwareSupplier.add(new SFurs_SoftwareSupplier(
                SFurs_SoftwareSupplier_Choice.TaxNumber, "84046597"));

        // now is the date sent with the closure. close() passes the time the request is built, not
        // the time FURS accepts it.
        SFurs_BusinessPremise businessPremise = new SFurs_BusinessPremise(
                data.getTaxnum(),
                data.getBusinessPremiseId(),
                identifier(data),
                now,
                CLOSING_TAG,
                softwareSupplier,
                "");

        return new SFurs_BusinessPremiseRequest(new SFurs_Header(), businessPremise);
    }

    /** A recorded {@code premise_type} wins, otherwise the full real-estate address. */
    private static SFurs_BPIdentifier identifier(FursFiscalData data) throws Exception {
        // A premise type that is only whitespace counts as unset, so the address branch runs.
        String premiseType = data.getPremiseType() == null ? "" : data.getPremiseType().trim();
        if (!premiseType.isEmpty()) {
            return new SFurs_BPIdentifier(premiseType);
        }
        // Only the cadastral number, street, city and postal code are required here. The building
        // and section numbers and the house number go out as stored.
        if (data.getCadastralNumber() <= 0
                || isEmpty(data.getStreet()) || isEmpty(data.getCity()) || isEmpty(data.getPostalCode())) {
            throw new Exception("Podatki o poslovnem prostoru (katastrska številka, naslov) niso shranjeni na napravi,"
                    + " ker je bila registracija opravljena s starejšo različico. Prostor zaprite prek portala eDavki"
                    + " ali ga najprej ponovno registrirajte.");
        }
        return new SFurs_BPIdentifier(new SFurs_RealEstateBP(
                new SFurs_PropertyID(data.getCadastralNumber(), data.getBuildingNumber(), data.getBuildingSectionNumber()),
                new SFurs_Address(data.getStreet(), data.getHouseNumber(),
                        data.getHouseNumberAdditional() == null ? "" : data.getHouseNumberAdditional().trim(),
                        data.getCommunity() != null ? data.getCommunity() : "",
                        data.getCity(), data.getPostalCode())));
    }

    /** Read the registration, send the closure through {@link CFurs}, and mark the premise
     *  closed on FURS acceptance. */
    public static void close(Context context, IFiscallizationCertificate certificate, boolean production) throws Exception {
        FursFiscalData data = GPersistentFursData.GetOrNull();
        if (data == null) {
            throw new Exception("Poslovni prostor ni registriran, zato ga ni mogoče zapreti.");
        }
        // A second closure is refused here, before any certificate use or network call.
        if (data.isClosed()) {
            throw new Exception(closedMessage(data));
        }

        // The request is built before CFurs is created, so missing data fails without contacting
        // FURS.
        SFurs_BusinessPremiseRequest request = request(data, new Date());
        CFurs furs = new CFurs(production, certificate);
        CFurs_BusinessPremise premiseService = new CFurs_BusinessPremise(furs, context);

        SFurs_BusinessPremiseResponse response;
        try {
            // Every outcome is logged: transport failure, refusal and acceptance. A transport
            // failure is logged and then rethrown unchanged, so the caller sees the original
            // exception.
            response = premiseService.FursBusinessPremise(request);
        } catch (Exception e) {
            EventLog.fursClosure(request, data.getElectronicDeviceId(), production, false, e.getMessage());
            throw e;
        }
        // A non-null result means refused. The premise then stays open and nothing is persisted.
        String refusal = refusal(response);
        if (refusal != null) {
            EventLog.fursClosure(request, data.getElectronicDeviceId(), production, false, refusal);
            throw new Exception("FURS je zavrnil zaprtje poslovnega prostora: " + refusal);
        }

        // FURS accepted — mark the premise closed instead of wiping it. The closed flag is
        // what blocks invoicing/fiscalization.
        data.setClosedAt(System.currentTimeMillis());
        // The closed flag is persisted before the registration store write. If the store write
        // throws, the premise is still closed locally, but close() ends with an exception even
        // though FURS accepted.
        GPersistentFursData.Set(GsonProvider.get().toJson(data));
        // Record the closed premise in the registration store.
        PremiseRegistrationStore.Factory.getStore(context)
                .record(PremiseRegistration.of(data, "device", true));
        // Success is logged only after both the persisted data and the store are updated.
        EventLog.fursClosure(request, data.getElectronicDeviceId(), production, true, "");
    }

    /** Return the FURS error message when the response signals a rejected closure, else null. */
    static String refusal(SFurs_BusinessPremiseResponse response) {
        // A missing response counts as a refusal, so a closure is never marked without an answer.
        if (response == null) {
            return "FURS ni odgovoril.";
        }
        // No error object means FURS accepted.
        if (response.getError() == null) {
            return null;
        }
        String code = response.getError().getError_code();
        String message = response.getError().getError_message();
        boolean noCode = code == null || code.trim().isEmpty();
        boolean noMessage = message == null || message.trim().isEmpty();
        // An error object whose code and message are both blank is also treated as acceptance.
        if (noCode && noMessage) {
            return null;
        }
        // For example, code "E1" and message "Bad" give "E1 Bad". A blank code gives just "Bad",
        // and a blank message gives "E1 ".
        return (noCode ? "" : code + " ") + (noMessage ? "" : message);
    }

    private static boolean isEmpty(String s) {
        // Trims first, so whitespace-only strings count as empty.
        return s == null || s.trim().isEmpty();
    }
}
