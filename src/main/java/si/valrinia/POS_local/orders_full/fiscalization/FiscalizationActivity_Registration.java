/*
 * Registers a business premise with the tax authority service and records the result on the
 * device. Both public entry points first store the certificate and its password, given either as a
 * URI or as a file path. They then build a CFurs client from the production flag and the persisted
 * certificate, and send the request through CFurs_BusinessPremise. The outcome goes to one of the
 * callbacks supplied at construction, and each attempt is also logged through EventLog using the
 * device ID and switch state read from the activity's view. persistFiscalData is a separate step
 * that turns a request into a FursFiscalData record, stores it as JSON in preferences and records
 * it in the registration store.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.net.Uri;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.PremiseRegistration;
import si.valrinia.POS_local.data.sqlite.PremiseRegistrationStore;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.CFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFursBPIdentifierChoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Address;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BPIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_PropertyID;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_RealEstateBP;

public class FiscalizationActivity_Registration {

    //region LOCAL VARIABLES
    FiscalizationActivity                                                             activity         ;
    /**
     * Selects the environment for the CFurs client and is passed to the event log, so one instance
     * always talks to a single environment.
     */
    boolean                                                                           isProduction     ;
    /**
     * Receives any exception thrown inside the send try-block: a failed request, a rejected
     * response, or an exception thrown by the success callback itself.
     */
    Consumer<Exception>                                                               onRegisterFailed ;
    /**
     * Receives the original request together with the response, so the caller can persist exactly
     * what was registered.
     */
    BiConsumer<SFurs_BusinessPremiseRequest, SFurs_BusinessPremiseResponse>           onRegisterSuccess;
    //endregion

    //region CONSTRUCTORS
    public FiscalizationActivity_Registration(
            FiscalizationActivity                                                   activity          ,
            BiConsumer<SFurs_BusinessPremiseRequest, SFurs_BusinessPremiseResponse> onRegisterSuccess ,
            Consumer<Exception>                                                     onRegisterFailed  ,
            boolean                                                                 isProduction
    ) {
        this.activity          = activity          ;
        this.isProduction      = isProduction      ;
        this.onRegisterFailed  = onRegisterFailed  ;
        this.onRegisterSuccess = onRegisterSuccess ;
    }
    //endregion

    //region MAIN METHODS
    /**
     * Prvih par korakov je enakih tako za produkcijsko kot razvojno okolje:
     * (1) pridobimo certifikat (javni in privatni ključ) in geslo ter
     * (2) certifikat shranimo na napravo.
     */
    public void sendFursRegistrationRequest(Uri certificateUri, String certificatePw, SFurs_BusinessPremiseRequest businessPremiseRequest) throws Exception {
        // The certificate is stored before sending because sendFursRegistration reads it back
        // through PersistedFiscallizationCertificate.getInstance(). An exception thrown here goes
        // to the caller and not to onRegisterFailed, because it is outside the try-block.
        PersistedFiscallizationCertificate.storeCertificate(
                activity.getApplicationContext(), certificateUri, certificatePw
        );
        sendFursRegistration(businessPremiseRequest);
    }
    /**
     * Same as the URI overload, but the certificate is read from a file path.
     */
    public void sendFursRegistrationRequest(String certificatePath, String certificatePw, SFurs_BusinessPremiseRequest businessPremiseRequest) throws Exception {
        PersistedFiscallizationCertificate.storeCertificate(
                activity.getApplicationContext(), certificatePath, certificatePw
        );
        sendFursRegistration(businessPremiseRequest);
    }
    private void sendFursRegistration(SFurs_BusinessPremiseRequest premiseRequest) {
        //Registering using furs endpoint:
        CFurs furs                 = new CFurs(isProduction, PersistedFiscallizationCertificate.getInstance());
        CFurs_BusinessPremise furs_businessPremise = new CFurs_BusinessPremise(furs, activity.getApplicationContext());
        try {
            // The response is returned directly, so this method waits until the request finishes.
            SFurs_BusinessPremiseResponse response = furs_businessPremise.FursBusinessPremise(premiseRequest);
            // A response whose error has a code or a message is turned into an exception so it
            // takes the failure path. A null response, or one without an error, counts as success.
            if (!errorFrom(response).isEmpty()) throw new Exception("FURS je zavrnil registracijo: " + errorFrom(response));
            // On this path errorFrom has just returned "", so the log entry carries an empty error
            // message.
            this.logRegistration(premiseRequest, true,  errorFrom(response));
            this.onRegisterSuccess    .accept(premiseRequest, response);
        } catch (Exception e) {
            // getMessage() may be null for some exceptions, so the log entry's message can be
            // null.
            this.logRegistration(premiseRequest, false,e.getMessage());
            this.onRegisterFailed.accept(e);
        }
    }

    private void logRegistration(SFurs_BusinessPremiseRequest request,
                                 boolean                      success,
                                 String                       errorMessage) {
        // Reading the view or writing the log may fail. The catch keeps such a failure from
        // skipping the callbacks that follow.
        try {
            EventLog.fursRegistration(
                    request,
                    activity.activityView.electronicDeviceId.getText().toString(),
                    activity.activityView.davcniZavezanec.isChecked(),
                    isProduction,
                    success,
                    errorMessage);
        } catch (Exception ignored) {
            // Logging failures are ignored.
        }
    }

    /**
     * Formats the response error as "code message"; for example, code "E1" with message "bad"
     * gives "E1 bad". It returns "" for a null response, a null error, or a code and message that
     * are both null or empty.
     */
    private String errorFrom(SFurs_BusinessPremiseResponse response) {
        if (response != null
                && response.getError() != null) {
            String errorCode = response.getError().getError_code();
            String errorMessage = response.getError().getError_message();
            if ((errorCode == null || errorCode.isEmpty())
                    && (errorMessage == null || errorMessage.isEmpty())) {
                return "";
            }
            return errorCode + " " + errorMessage;
        }
        return "";
    }

    /**
     * Persist fiscal data to shared preferences so the app remembers configuration,
     * and record the premise registration in the registration store.
     */
    void persistFiscalData(SFurs_BusinessPremiseRequest request, String electronicDeviceId, boolean davcniZavezanec) {
        // The request must carry a business premise; every field copied below comes from it.
        SFurs_BusinessPremise businessPremise = request.getBusinessPremise();
        FursFiscalData fiscal = new FursFiscalData();
        fiscal.setTaxnum(businessPremise.getTaxNumber());
        fiscal.setBusinessPremiseId(businessPremise.getBusinessPremiseId());
        fiscal.setElectronicDeviceId(electronicDeviceId);
        fiscal.setDavcniZavezanec(davcniZavezanec);
        // The registration time is the moment of persisting, not the time the server answered.
        fiscal.setRegisteredAt(System.currentTimeMillis());

        // Prefill premise inside typed fiscal data model
        // Potential problem here is that BP identifier is a nullable.
        SFurs_BPIdentifier bp_identifier = businessPremise.getBpIdentifier();
        if (bp_identifier != null) {
            // Which identifier choice is set decides which fields get filled. PremiseType copies
            // only the type. RealEstateBP stores an empty premise type, which the view's prefill
            // reads as the real-estate case, and then copies the property ID and address parts
            // that are present.
            if (bp_identifier.getChoice() == SFursBPIdentifierChoice.PremiseType) {
                fiscal.setPremiseType(bp_identifier.getPremiseType());
            } else if (bp_identifier.getChoice() == SFursBPIdentifierChoice.RealEstateBP) {
                fiscal.setPremiseType("");
                SFurs_RealEstateBP re = bp_identifier.getRealEstateBP();
                if (re != null) {
                    SFurs_PropertyID pid = re.getPropertyId();
                    if (pid != null) {
                        fiscal.setCadastralNumber(pid.getCadastralNumber());
                        fiscal.setBuildingNumber(pid.getBuildingNumber());
                        fiscal.setBuildingSectionNumber(pid.getBuildingSectionNumber());
                    }
                    SFurs_Address addr = re.getAddress();
                    if (addr != null) {
                        fiscal.setStreet(addr.getStreet());
                        fiscal.setHouseNumber(addr.getHouseNumber());
                        fiscal.setHouseNumberAdditional(addr.getHouseNumberAdditional());
                        fiscal.setCity(addr.getCity());
                        fiscal.setCommunity(addr.getCommunity());
                        fiscal.setPostalCode(addr.getPostalCode());
                    }
                }
            }
        }

        // Store typed data as JSON in existing prefs key
        GPersistentFursData.Set(GsonProvider.get().toJson(fiscal));

        // Record registration in SQLite so the store knows about it
        PremiseRegistrationStore store = PremiseRegistrationStore.Factory.getStore(activity.getApplicationContext());
        // The same FursFiscalData built above is also recorded in SQLite, so preferences and the
        // store describe the same premise.
        PremiseRegistration pr = PremiseRegistration.of(fiscal, "device", false);
        store.record(pr);
    }
    //endregion
}
