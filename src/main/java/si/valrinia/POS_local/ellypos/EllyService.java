/*
 * Wraps the Elly payment gateway's REST API for a point-of-sale client on top of an HttpIOClient.
 * initialize builds and opens that client from the configured base URL with a 15-second timeout.
 * authenticate posts the ECR secret and keeps the returned JWT as a bearer token. The payment,
 * void and terminal calls read that token, so both initialize and a successful authenticate must
 * come first. Each API call clears lastError at its start; on failure it records the error through
 * setLastErrorFromHttp and returns null or false, while authenticate throws instead. Payment
 * responses are copied into a status model, with missing optional strings replaced by empty
 * strings.
 */
package si.valrinia.POS_local.ellypos;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.ellypos.ellymodels.EllyAuthRequestModel;
import si.valrinia.POS_local.ellypos.ellymodels.EllyAuthResponseModel;
import si.valrinia.POS_local.ellypos.ellymodels.EllyPaymentRequestModel;
import si.valrinia.POS_local.ellypos.ellymodels.EllyPaymentResponseModel;
import si.valrinia.POS_local.ellypos.ellymodels.EllyVoidRequestModel;
import si.valrinia.POS_local.ellypos.utils.HttpIOClient;
import si.valrinia.POS_local.ellypos.utils.HttpIOClientOptions;
import si.valrinia.POS_local.ellypos.utils.HttpIORequest;
import si.valrinia.POS_local.ellypos.utils.HttpIOResponse;
import si.valrinia.POS_local.ellypos.utils.HttpIOResponseEntity;
import si.valrinia.POS_local.ellypos.utils.HttpIOToken;

/**
 * Service class for Elly HTTP calls
 */
public class EllyService implements EllyServiceInterface {
    
    /**
     * Passed to HttpIOClientOptions.setTimeout in initialize.
     */
    private final static long HTTP_TIMEOUT_SECONDS = 15;
    
    /**
     * Relative paths that the client resolves against the configured base URL. The braced
     * placeholders are replaced with URL-encoded values, so an ECR identifier "ECR 1" becomes
     * "ECR+1" in the path.
     */
    private final static String AUTHENTICATE_ECR_URL = "/payment-gateway/auth/rest/ecr/{ecrId}/authenticate";
    private final static String AUTHENTICATE_TERMINAL_URL = "/payment-gateway/auth/rest/terminal/{terminalId}/authenticate";
    
    /**
     * This path has no placeholder because the transaction identifier travels in the JSON body
     * instead.
     */
    private final static String PAYMENT_START_URL = "/payment-gateway/ecr/rest/payment";
    private final static String PAYMENT_INFO_URL = "/payment-gateway/ecr/rest/payment/{ecrTransactionId}";
    /**
     * resendPayment requests this path with GET, not POST.
     */
    private final static String PAYMENT_RESEND_URL = "/payment-gateway/ecr/rest/payment/{ecrTransactionId}/resend-notification";
    /**
     * cancelPayment posts to this path without setting a body.
     */
    private final static String PAYMENT_CANCEL_URL = "/payment-gateway/ecr/rest/payment/{ecrTransactionId}/cancel";
    
    /**
     * The path carries the identifier of the void itself, while the request body names the
     * original payment.
     */
    private final static String PAYMENT_VOID_URL = "/payment-gateway/ecr/rest/payment/{ecrTransactionId}/void";

    /**
     * The response is read as a raw string and parsed with Gson in getTerminalList, not by the
     * HTTP client.
     */
    private final static String TERMINAL_LIST_URL = "/payment-gateway/ecr/rest/terminals";
    
    /**
     * Kept so that authenticate can read the ECR identifier and secret.
     */
    private EllyConfigModel config;
    /**
     * Stays null after the no-argument constructor until initialize runs. Every request goes
     * through it.
     */
    private HttpIOClient httpIo;
    /**
     * Set only by a successful authenticate that returns a body. Every call except authenticate
     * reads its scheme and token, so before that they fail with a NullPointerException.
     */
    private HttpIOToken httpToken;
    
    /**
     * Holds only the result of the most recent call, because each API method resets it to null
     * before doing its work.
     */
    private EllyErrorModel lastError;
    /**
     * Sent as the Accept-Language header, but only by startPayment, cancelPayment and voidPayment.
     */
    private String languageIso2;
    
    /**
     * Constructs EllyService instance without initialization
     */
    public EllyService() {
        // Default language until setLanguageIso2 changes it.
        languageIso2 = "en";
    }
    
    /**
     * Constructs EllyService instance and initializes HTTP client
     * @param config of the elly instance
     */
    public EllyService(EllyConfigModel config) {
        languageIso2 = "en";
        // The HTTP client is opened right away, so this instance can authenticate directly after
        // construction.
        this.initialize(config);
    }
    
    /**
     * Initialize EllyService instance
     * @param config of the elly instance
     * @return true if initialized
     */
    @Override
    public boolean initialize(EllyConfigModel config) {
        
        // Calling this method again replaces both the config and the client with new ones.
        this.config = config;
        
        // The client receives the configured base URL and the timeout, and it is opened before
        // returning so that requests can follow immediately.
        HttpIOClientOptions options = new HttpIOClientOptions();
        options.setBaseUrl(config.getBaseUrl());
        options.setTimeout(HTTP_TIMEOUT_SECONDS);
        this.httpIo = new HttpIOClient(options);
        this.httpIo.open();
  
        // There is no path that returns false; a problem in the steps above surfaces as an
        // exception.
        return true;
    }
    
    /**
     * Gets last API error
     * @return error if any or null if successful
     */
    @Override
    public EllyErrorModel getLastError() {
        // Returns null after a successful call, because each call clears the field at its start.
        return lastError;
    }
    
    /**
     * @return ISO 639-1 (2 char) of language currently used
     */
    @Override
    public String getLanguageIso2() {
        return this.languageIso2;
    }
    
    /**
     * @param languageIso2 ISO 639-1 (2 char) of language currently used 
     */
    @Override
    public void setLanguageIso2(String languageIso2) {
        // Not validated; the value is placed into the header exactly as given.
        this.languageIso2 = languageIso2;
    }
    
    
    /**
     * Generates Identifier. 
     * @return Identifier
     */
    @Override
    public String generateIdentifier() {
        
        // A random UUID in its 36-character string form, so separate calls give distinct values
        // with overwhelming probability.
        return UUID.randomUUID().toString();
    }
    

    /**
     * Authenticate ECR with secret to obtain JWT.
     * After calling this method, all following elly API calls will use acquired JWT token
     * for authorization. 
     * @return true if authenticated
     * @throws Exception http error (lastError is set)
     */
    @Override
    public boolean authenticate() throws Exception, ExecutionException, InterruptedException  {
        
        this.lastError = null;
        
        String url;
        try {
            // Every Java platform must support UTF-8, so the wrapped UnsupportedEncodingException
            // is not expected in practice.
            url = AUTHENTICATE_ECR_URL.replace("{ecrId}", URLEncoder.encode(config.getEcrIdentifier(),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        
        // The secret goes in the JSON body, not in the URL.
        EllyAuthRequestModel requestModel = new EllyAuthRequestModel();
        requestModel.setSecret(config.getEcrSecret());
        String json = JsonService.serializeObject(requestModel);
          
        HttpIORequest httpRequest = new HttpIORequest();
        httpRequest.setUrl(url);
        httpRequest.setBody(json);
        
        // The body is read as text and deserialized into EllyAuthResponseModel, which provides the
        // JWT and its expiry.
        httpRequest.setReadAsString(true);
        httpRequest.setReadAsByteArray(false);
        httpRequest.setJsonDeserialize(true);
        
        HttpIOResponseEntity<EllyAuthResponseModel> response;
        try {
            // Network errors are rethrown unchecked, so they bypass lastError. The failure branch
            // below handles only null, unsuccessful or exception-flagged responses.
            response = httpIo.httpPostJson(httpRequest, EllyAuthResponseModel.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // lastError is set before throwing. The message is the most specific available: a fixed
        // text for a null response, the response's toString when there is no body, and otherwise
        // the raw server body.
        if(response == null || !response.isSuccess() || response.isException()) {
            setLastErrorFromHttp(response);
            if(response == null) {
                throw new Exception("Unknown error during authentication: elly server returned null");
            }
            if(response.getContentString() == null) {
                throw new Exception("Unknown error during authentication: " + response.toString());
            }
            throw new Exception(response.getContentString());
        }
        
        // If the call succeeds but has no body, no token is stored, the previous token (or null)
        // remains, and the method still returns true.
        if(response.isSuccess() && response.getContentEntity() != null) {
            httpToken = new HttpIOToken();
            // The expiry date is stored but never checked here; a token is only replaced by
            // calling authenticate again.
            httpToken.setScheme("Bearer");
            httpToken.setToken(response.getContentEntity().getJwt());
            httpToken.setExpiresDate(response.getContentEntity().getExpiresOn());
        }
        
        return true;
    }
    
     /**
     * Start payment via cloud. Receipt can be fetched later using {@link EllyServiceInterface#getPaymentInfo(String) getPaymentInfo}
     * @param paymentInfo payment data
     * @return payment status
     * @throws IOException network error
     */
    @Override
    public EllyPaymentStatusModel startPayment(EllyPaymentInfoModel paymentInfo) throws IOException, ExecutionException, InterruptedException  {
        
        this.lastError = null;
        
        EllyPaymentRequestModel request = new EllyPaymentRequestModel();
        // This identifier becomes the ecrTransactionId that the info, resend and cancel URLs use
        // later.
        request.setEcrTransactionId(paymentInfo.getPaymentIdentifier());
        request.setTerminalId(paymentInfo.getTerminalIdentifier());
        request.setReferenceNo(paymentInfo.getReferenceNumber());
        request.setCurrency(paymentInfo.getCurrencyCode());
        request.setAmount(paymentInfo.getAmount());
        // The acceptance deadline is the current time plus the timeout in milliseconds; for
        // example, 120 seconds gives a deadline two minutes after this call.
        request.setMustAcceptBy(new Date(System.currentTimeMillis() + (paymentInfo.getTimeoutSeconds() * 1000)));
        // An empty item list is always sent.
        request.setItems(new ArrayList<>());
        
        String json = JsonService.serializeObject(request);
        
        HttpIORequest httpRequest = new HttpIORequest();
        httpRequest.setUrl(PAYMENT_START_URL);
        httpRequest.setBody(json);
        
        httpRequest.setReadAsString(true);
        httpRequest.setReadAsByteArray(false);
        httpRequest.setJsonDeserialize(true);
        
        // Requires a prior successful authenticate (see httpToken).
        httpRequest.setAuthScheme(httpToken.getScheme());
        httpRequest.setAuthToken(httpToken.getToken());
        
        httpRequest.addHeader("Accept-Language", languageIso2);
          
        // Unlike in authenticate, an IOException here propagates to the caller as declared.
        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpPostJson(httpRequest, EllyPaymentResponseModel.class);
        // On failure the caller receives null and must read getLastError for the reason.
        if(response == null || !response.isSuccess() || response.isException()) {
            setLastErrorFromHttp(response);
            return null;
        }
        
        return setPaymentStatusFromResponse(response.getContentEntity());
    }
    
     /**
     * Get payment info from cloud
     * @return payment status (including receipt if payment was completed)
     * @throws IOException network error
     */
    @Override
    public EllyPaymentStatusModel getPaymentInfo(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException  {
        
        // Cleared so a successful lookup reports no error.
        this.lastError = null;
        
        // A URL-encoding failure would be an UnsupportedEncodingException, which is an IOException
        // and so falls under the declared throws.
        String url = PAYMENT_INFO_URL.replace("{ecrTransactionId}", URLEncoder.encode(paymentIdentifier, "UTF-8"));
        
        HttpIORequest httpRequest = new HttpIORequest();
        httpRequest.setUrl(url);
        
        httpRequest.setReadAsString(true);
        httpRequest.setReadAsByteArray(false);
        httpRequest.setJsonDeserialize(true);
        
        httpRequest.setAuthScheme(httpToken.getScheme());
        httpRequest.setAuthToken(httpToken.getToken());
          
        // A plain GET with no body and no language header.
        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpGet(httpRequest, EllyPaymentResponseModel.class);
        if(response == null || !response.isSuccess() || response.isException()) {
            setLastErrorFromHttp(response);
            return null;
        }
        
        return setPaymentStatusFromResponse(response.getContentEntity());
    }
    
     /**
     * Resend lost push notification
     * @param paymentIdentifier payment data
     * @return true if the resend request was accepted
     * @throws IOException network error
     * @throws ExecutionException, InterruptedException
     */
    @Override
    public boolean resendPayment(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException  {
        
        // Cleared so a successful resend reports no error.
        this.lastError = null;
        
        // The identifier goes into the path exactly as in getPaymentInfo.
        String url = PAYMENT_RESEND_URL.replace("{ecrTransactionId}", URLEncoder.encode(paymentIdentifier, "UTF-8"));
        
        HttpIORequest httpRequest = new HttpIORequest();
        httpRequest.setUrl(url);
  
        httpRequest.setReadAsString(true);
        httpRequest.setReadAsByteArray(false);
        httpRequest.setJsonDeserialize(true);
        
        httpRequest.setAuthScheme(httpToken.getScheme());
        httpRequest.setAuthToken(httpToken.getToken());
          
        // The response is deserialized as a payment response, but only its success flag is used.
        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpGet(httpRequest, EllyPaymentResponseModel.class);
        if(response == null || !response.isSuccess() || response.isException()) {
            setLastErrorFromHttp(response);
            return false;
        }
        // The failure branch has already returned, so isSuccess() is true here and this returns
        // true.
        return response.isSuccess();
    }
    
     /**
     * Cancel payment
     * @param paymentIdentifier
     * @return true if cancel request was accepted
     * @throws IOException
     * @throws ExecutionException, InterruptedException
     */
    @Override
    public boolean cancelPayment(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException  {
        
        // Cleared so a successful cancel reports no error.
        this.lastError = null;
        
        // The same identifier encoding as in the other per-payment paths.
        String url = PAYMENT_CANCEL_URL.replace("{ecrTransactionId}", URLEncoder.encode(paymentIdentifier, "UTF-8"));
        
        HttpIORequest httpRequest = new HttpIORequest();
        httpRequest.setUrl(url);
        
        httpRequest.setReadAsString(true);
        httpRequest.setReadAsByteArray(false);
        httpRequest.setJsonDeserialize(true);
        
        httpRequest.setAuthScheme(httpToken.getScheme());
        httpRequest.setAuthToken(httpToken.getToken());
        
        httpRequest.addHeader("Accept-Language", languageIso2);
          
        // Posted without a body, so the server acts on the identifier in the path alone.
        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpPostJson(httpRequest, EllyPaymentResponseModel.class);
        if(response == null || !response.isSuccess() || response.isException()) {
            setLastErrorFromHttp(response);
            return false;
        }

        // Only reached when isSuccess() is true, so this returns true.
        return response.isSuccess();
    }
    
    /**
     * Void payment
     * @param paymentVoid
     * @return true if void request was accepted
     * @throws IOException
     * @throws ExecutionException, InterruptedException
     */
    @Override
    public boolean voidPayment(EllyPaymentVoidModel paymentVoid) throws IOException, ExecutionException, InterruptedException  {
        
        // Cleared so a successful void reports no error.
        this.lastError = null;
        
        // The path uses getPaymentIdentifier, while the body uses getPaymentIdentifierOriginal;
        // the two identifiers play different roles.
        String url = PAYMENT_VOID_URL.replace("{ecrTransactionId}", URLEncoder.encode(paymentVoid.getPaymentIdentifier(), "UTF-8"));
        
        EllyVoidRequestModel requestModel = new EllyVoidRequestModel();
        requestModel.setEcrTransactionId(paymentVoid.getPaymentIdentifierOriginal());
        // The deadline is computed the same way as in startPayment: now plus the timeout in
        // seconds times 1000.
        requestModel.setMustAcceptBy(new Date(System.currentTimeMillis() + (paymentVoid.getTimeoutSeconds() * 1000)));

        String json = JsonService.serializeObject(requestModel);
        
        HttpIORequest httpRequest = new HttpIORequest();
        httpRequest.setUrl(url);
        httpRequest.setBody(json);
        
        httpRequest.setReadAsString(true);
        httpRequest.setReadAsByteArray(false);
        httpRequest.setJsonDeserialize(true);
        
        httpRequest.setAuthScheme(httpToken.getScheme());
        httpRequest.setAuthToken(httpToken.getToken());
        
        httpRequest.addHeader("Accept-Language", languageIso2);
          
        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpPostJson(httpRequest, EllyPaymentResponseModel.class);
        if(response == null || !response.isSuccess() || response.isException()) {
            setLastErrorFromHttp(response);
            return false;
        }

        // Only reached when isSuccess() is true, so this returns true.
        return response.isSuccess();
    }

    /**
     * Get list of terminals available for current ECR
     * @return list of available terminals
     * @throws ExecutionException, InterruptedException
     */
    @Override
    public List<EllyTerminalModel> getTerminalList() throws ExecutionException, InterruptedException  {

        this.lastError = null;
        
        HttpIORequest httpRequest = new HttpIORequest();
        httpRequest.setUrl(TERMINAL_LIST_URL);

        httpRequest.setReadAsString(true);
        httpRequest.setReadAsByteArray(false);
        // JSON deserialization is off because the body is a list, which is parsed below with a
        // generic type.
        httpRequest.setJsonDeserialize(false);
        
        httpRequest.setAuthScheme(httpToken.getScheme());
        httpRequest.setAuthToken(httpToken.getToken());
          
        HttpIOResponseEntity<String> response;
        try {
            // An IOException is printed and turned into a null response. This sends it down the
            // failure path, where lastError becomes "NULL RESPONSE" and the method returns null.
            response = httpIo.httpGet(httpRequest, String.class);
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }
        if(response == null || !response.isSuccess() || response.isException()) {
            setLastErrorFromHttp(response);
            return null;
        }
        Gson gs = GsonProvider.get();
        // The anonymous TypeToken subclass captures List<EllyTerminalModel>, whose element type
        // would otherwise be lost to erasure.
        Type type = new TypeToken<List<EllyTerminalModel>>(){}.getType();
        return gs.fromJson(response.getContentString(), type);
    }

    /**
     * Update lastError by http error response
     * @param response http response
     */
    private void setLastErrorFromHttp(HttpIOResponse response){
        
        // A fresh error object replaces any earlier one, so no fields carry over between failures.
        this.lastError = new EllyErrorModelImpl();
        
        // There are three cases. A null response gives code 0 and "NULL RESPONSE". A transport
        // exception gives code 0 and the exception text. Any other failure gives the HTTP status.
        if(response == null) {
            lastError.setErrorCode(0);
            lastError.setErrorDescription("NULL RESPONSE");
            lastError.setIsError(true);    
        } else if(response.isException()) {
            lastError.setErrorCode(0);
            // Prefers the exception's toString, then the stored message, and finally a fixed
            // fallback text.
            String exceptionMessage = response.getException() != null ? response.getException().toString() : response.getExceptionMessage();
            lastError.setErrorDescription(exceptionMessage != null ? exceptionMessage : "Unknown network error");
            lastError.setIsError(true); 
        } else {
            // For example, a 401 reply gives error code 401, its status line as the description,
            // and the server's body in errorHttpContent.
            lastError.setErrorCode(response.getStatusCode());
            lastError.setErrorDescription(response.getStatusLine());
            lastError.setIsError(true);
            lastError.setErrorHttpContent(response.getContentString());
        }
    }
    
    /**
     * Copies the identifiers, currency and status as they are. Failure reason, deadline, provider,
     * card brand and slip texts become empty strings when they are absent.
     */
    private EllyPaymentStatusModel setPaymentStatusFromResponse(EllyPaymentResponseModel response){
        
        EllyPaymentStatusModel paymentStatus = new EllyPaymentStatusModelImpl();
        
        paymentStatus.setPaymentIdentifier(response.getEcrTransactionId());
        paymentStatus.setTerminalIdentifier(response.getTerminalId());
        paymentStatus.setReferenceNumber(response.getReferenceNo());
        paymentStatus.setTransactionIdentifier(response.getTransactionId());
        paymentStatus.setCurrencyCode(response.getCurrency());
        paymentStatus.setStatus(response.getStatus());
        paymentStatus.setFailureReason(response.getFailureReason() == null ? "" : response.getFailureReason());
        // A new formatter is created on each call, and it formats in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        paymentStatus.setMustAcceptBy(response.getMustAcceptBy() == null ? "" : sdf.format(response.getMustAcceptBy()));
        paymentStatus.setPaymentProvider(response.getPaymentProvider() == null ? "" : response.getPaymentProvider());
        paymentStatus.setCardBrand(response.getCardBrand() == null ? "" : response.getCardBrand());

         // The slip, its original and its copy are each optional; when one is missing, the
         // matching setters are not called at all.
         if(response.getSlip() != null) {
            if(response.getSlip().getOriginal() != null) {
                paymentStatus.setSlipOriginalTextNarrow(response.getSlip().getOriginal().getTextDataNarrow() == null ? "" : response.getSlip().getOriginal().getTextDataNarrow());
                paymentStatus.setSlipOriginalTextWide(response.getSlip().getOriginal().getTextDataWide() == null ? "" : response.getSlip().getOriginal().getTextDataWide());
            }
            if(response.getSlip().getCopy() != null) {
                paymentStatus.setSlipCopyTextNarrow(response.getSlip().getCopy().getTextDataNarrow() == null ? "" : response.getSlip().getCopy().getTextDataNarrow());
                paymentStatus.setSlipCopyTextWide(response.getSlip().getCopy().getTextDataWide() == null ? "" : response.getSlip().getCopy().getTextDataWide());
            }
         }

        return paymentStatus;
    }

}
