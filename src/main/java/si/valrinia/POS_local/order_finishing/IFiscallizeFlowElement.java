package si.valrinia.POS_local.order_finishing;

import java.util.Map;

/**
 * One step of reporting to FURS. The state holds the order under "model" and, for a storno, the
 * original under "refInvoice".
 */
public interface IFiscallizeFlowElement {
    void Execute(Map<String, Object> state) throws Exception;
}
