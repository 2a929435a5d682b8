package si.valrinia.POS_local.data.sqlite;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Persistence of orders and invoices.
 */
public interface OrderStore {

    void saveOrder(OrderViewModel order);

    void deleteOrder(int orderId);

    void deleteAllOrders();

    void updateOrder(OrderViewModel order);

    /** Stores the Elly slip of an order. */
    void saveEllySlip(int orderId, String ellySlipXml);

    /** The Elly slip stored for an order. */
    String getEllySlip(int orderId);

    /** Records one print of this order with its copy number. */
    void recordPrint(int orderId, int copyNumber);

    class PrintRecord {
        public final int copyNumber;
        public final String printedAt;

        public PrintRecord(int copyNumber, String printedAt) {
            this.copyNumber = copyNumber;
            this.printedAt = printedAt;
        }
    }

    /** All print records of this order. */
    List<PrintRecord> getPrints(int orderId);

    void upsertOrder(OrderViewModel order);

    /** Changes the payment method of this order. */
    void changePaymentMethod(int orderId, String paymentMethod);

    List<OrderViewModel> getPendingOrders();

    /** Not yet exported orders of this year. */
    List<OrderViewModel> getUnexportedOrders(int year);

    /** All not yet exported orders. */
    List<OrderViewModel> getUnexportedOrders();

    /** Marks an order as exported. */
    void markExported(int orderId);

    /** Marks an order as not exported. */
    void markUnexported(int orderId);

    List<OrderViewModel> getUnfiscalizedRacuni();

    Integer lowestNumber(String documentType);

    Integer lastNumber(String documentType);

    Set<String> articleCodesSoldThisYear();

    void saveSignature(int orderId, Bitmap signature);

    /** The stored signature of an order. */
    Bitmap getSignature(int orderId);

    /** The tax lines of an order. */
    List<TaxLine> getTaxes(int orderId);

    void saveTaxes(int orderId, List<TaxLine> taxes);

    /** One tax line of an order. */
    class TaxLine {
        public String kind;
        public Double rate;
        public Long taxableCents;
        public Long taxCents;

        public TaxLine(String kind, Double rate, Long taxableCents, Long taxCents) {
            this.kind = kind;
            this.rate = rate;
            this.taxableCents = taxableCents;
            this.taxCents = taxCents;
        }
    }

    List<OrderViewModel> getAllOrders();

    OrderViewModel getOrderById(int orderId);

    /** The original document annulled by this storno. */
    OrderViewModel getStornoOriginal(OrderViewModel order);

    List<OrderViewModel> getOrdersByDateRange(String fromIso, String toIso);

    /** One page of orders of this document type in the current year. */
    List<OrderViewModel> getOrders(int page, int pageSize, String documentType);

    /**
     * Like the overload above, for the given business year.
     *
     * @param businessYear business year, or null for the current year
     */
    List<OrderViewModel> getOrders(int page, int pageSize, String documentType, Integer businessYear);

    /** Number of the Z report this order was assigned to. */
    Integer zReportNumberOf(int orderId);

    /** Assigns these orders to one Z report. */
    void assignToZReport(List<Integer> orderIds, long zReportId);

    /** Orders of one Z report. */
    List<OrderViewModel> getOrdersOfZReport(long zReportId);

    /** The business years that have orders. */
    List<Integer> getBusinessYears();

    class Factory {
        private static OrderStore instance;

        public static synchronized OrderStore getStore(Context context) {
            if (instance == null) {
                instance = new OrderStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        public static synchronized void resetInstance() {
            instance = null;
        }
    }

    //Document types.
    String RACUN = "racun";
    String DOBAVNICA = "dobavnica";
}
