package si.valrinia.POS_local.order_finishing;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * One step of a finishing chain. The extras carry values between the steps (for example
 * "paymentMethod", "comment", "ellyslip"); the order is null until the save step creates it.
 */
public interface IFinishingOperation {
    void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception;
}
