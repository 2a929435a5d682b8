package si.valrinia.POS_local.order_finishing;

import java.util.HashMap;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * The last step of a chain: hands the order (which may be null) to the consumer.
 */
public class RunnableOperation implements IFinishingOperation {

    private final Consumer<OrderViewModel> action;

    public RunnableOperation(Consumer<OrderViewModel> action) {
        this.action = action;
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) {
        action.accept(order);
    }
}
