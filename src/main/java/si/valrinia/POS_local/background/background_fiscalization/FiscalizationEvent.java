package si.valrinia.POS_local.background.background_fiscalization;

import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * The result of a check for invoices without an EOR: every unfiscalized invoice, those of them
 * past the 48-hour limit, or the error that stopped the check.
 */
public class FiscalizationEvent {
    public Exception error;
    public List<OrderViewModel> unfiscallized;
    public List<OrderViewModel> overdue;

    public FiscalizationEvent(List<OrderViewModel> unfiscallized, List<OrderViewModel> overdue) {
        this.unfiscallized = unfiscallized;
        this.overdue = overdue;
    }

    public FiscalizationEvent(Exception error) {
        this.error = error;
    }
}
