/*
 * Chooses between two chain steps at run time by testing a predicate either on the order or on the
 * extras. The constructor used decides which predicate is set. A missing branch for the outcome
 * ends the chain there.
 */
package si.valrinia.POS_local.order_finishing;

import java.util.HashMap;
import java.util.function.Predicate;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Runs whenFalse or whenTrue depending on the condition, tested on the order, or on the extras
 * when the order does not exist yet.
 */
public class Branch implements IFinishingOperation {

    private Predicate<OrderViewModel> onOrder;
    private Predicate<HashMap<String, String>> onExtras;
    private final IFinishingOperation whenFalse;
    private final IFinishingOperation whenTrue;

    public Branch(Predicate<OrderViewModel> condition, IFinishingOperation whenFalse, IFinishingOperation whenTrue) {
        this.onOrder = condition;
        this.whenFalse = whenFalse;
        this.whenTrue = whenTrue;
    }

    /**
     * Sets only the extras predicate, which Execute checks first.
     */
    public Branch(Predicate<HashMap<String, String>> condition, IFinishingOperation whenFalse, IFinishingOperation whenTrue, boolean testsExtras) {
        this.onExtras = condition;
        this.whenFalse = whenFalse;
        this.whenTrue = whenTrue;
    }

    @Override
    public void Execute(HashMap<String, String> extras, OrderViewModel order) throws Exception {
        // The order predicate is used only when no extras predicate was given, which covers steps
        // that run before the order exists.
        boolean holds = onExtras != null ? onExtras.test(extras) : onOrder.test(order);
        IFinishingOperation chosen = holds ? whenTrue : whenFalse;
        // A null branch for this outcome stops the chain quietly.
        if (chosen != null)
            chosen.Execute(extras, order);
    }
}
