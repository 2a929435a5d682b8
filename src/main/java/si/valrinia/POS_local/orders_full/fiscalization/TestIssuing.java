package si.valrinia.POS_local.orders_full.fiscalization;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Test mode for the fiscalization path: invoices are issued with a fake fiscal identity
 * ({@link #MARK} as premise and device id) so test receipts can be told apart from
 * production ones ({@link #NOT_TEST_SQL}).
 */
public final class TestIssuing {

    /** Reserved identity marking a receipt as a test. */
    private static final String MARK = "TEST";

    /** SQL clause selecting rows that do not carry the test identity. */
    public static final String NOT_TEST_SQL =
            "NOT (IFNULL(business_premise_id, '') = '" + MARK + "'"
                    + " AND IFNULL(electronic_device_id, '') = '" + MARK + "')";

    /**
     * The stored value must equal ON exactly for test mode. Any other value, including a missing
     * one, counts as off.
     */
    public static final String PREF = "PREF_FURS_TEST_ISSUING";
    public static final String ON = "DA";
    public static final String OFF = "NE";

    private TestIssuing() {}

    /** The toggle is allowed only for a fiscalizing, non-production product. */
    public static boolean isAllowed() {
        return Product.fiscalizes() && !Product.isProduction();
    }

    /** Test mode is active right now (allowed and toggle on). */
    public static boolean isOn() {
        // The toggle counts only while isAllowed(), so a stored ON is ignored in production or in
        // a non-fiscalizing product.
        return isAllowed() && ON.equals(GPersistentString.Get(PREF));
    }

    /** The fake fiscal identity of test receipts. */
    public static FursFiscalData data() {
        FursFiscalData fiscalData = new FursFiscalData();
        // The tax number is MARK twice, giving "TESTTEST".
        fiscalData.setTaxnum(MARK + MARK);
        fiscalData.setBusinessPremiseId(MARK);
        fiscalData.setElectronicDeviceId(MARK);
        return fiscalData;
    }

    /** True when this receipt carries the test identity. */
    public static boolean isTestRacun(OrderViewModel order) {
        // Both ids must equal MARK, which matches NOT_TEST_SQL. That clause treats NULL as '' and
        // excludes a row only when both ids are TEST, so a row with only one TEST id is not a test
        // receipt.
        return order != null
                && MARK.equals(order.getBusinessPremiseId())
                && MARK.equals(order.getElectronicDeviceId());
    }
}
