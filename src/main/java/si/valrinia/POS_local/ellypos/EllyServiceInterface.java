/*
 * Declares the operations of an EllyPOS client: setup from an EllyConfigModel, authentication, the
 * payment calls keyed by payment identifier, and the terminal list. The payment calls declare
 * checked IO and concurrency exceptions, and getLastError exposes an EllyErrorModel for the last
 * failed call.
 */
package si.valrinia.POS_local.ellypos;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The calls an ECR makes to the EllyPOS payment cloud.
 */
public interface EllyServiceInterface {
    boolean initialize(EllyConfigModel config);

    EllyErrorModel getLastError();

    String getLanguageIso2();

    void setLanguageIso2(String languageIso2);

    String generateIdentifier();

    boolean authenticate() throws Exception;

    EllyPaymentStatusModel startPayment(EllyPaymentInfoModel paymentInfo) throws IOException, ExecutionException, InterruptedException;

    EllyPaymentStatusModel getPaymentInfo(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException;

    boolean resendPayment(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException;

    boolean cancelPayment(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException;

    /**
     * Takes the void's own identifier and the original payment's identifier together in one
     * EllyPaymentVoidModel.
     */
    boolean voidPayment(EllyPaymentVoidModel paymentVoid) throws IOException, ExecutionException, InterruptedException;

    /**
     * Unlike the payment calls, it declares no IOException.
     */
    List<EllyTerminalModel> getTerminalList() throws ExecutionException, InterruptedException;
}
