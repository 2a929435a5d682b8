package si.valrinia.POS_local.order_finishing.printing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_finishing.FinishingOperationBase;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;

/**
 * A chain step given as a function: it receives the extras, the order and the next step, and
 * decides itself what to hand on.
 */
public class IntermediateOperation extends FinishingOperationBase implements IFinishingOperation {

    public interface Step {
        void accept(HashMap<String, String> extras, OrderViewModel order, IFinishingOperation next) throws Exception;
    }

    private final Step step;

    public IntermediateOperation(Activity activity, Step step, IFinishingOperation next) {
        super(activity, next);
        this.step = step;
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        step.accept(extras, order, next);
    }
}
