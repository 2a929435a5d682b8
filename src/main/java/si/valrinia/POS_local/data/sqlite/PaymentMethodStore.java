package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

import si.valrinia.POS_local.payment_methods.PaymentMethod;

/**
 * This is the store of payment methods that orders can be paid with.
 */
public interface PaymentMethodStore {

    /** Every method, in sort order. */
    List<PaymentMethod> getAll();

    /** @return the id of the created method */
    long add(String name, String valriniaCode, boolean enabled);

    void update(PaymentMethod method);

    void delete(long id);

    void setEnabled(long id, boolean enabled);

    /** Number of orders paid with {@code methodName} that are not exported yet. */
    int unexportedOrdersPaidWith(String methodName);

    /**
     * The single instance holds only the application context. After resetInstance, the next
     * getStore builds a fresh one.
     */
    class Factory {
        private static PaymentMethodStore instance;

        /** Returns the (SQLite-backed) singleton instance of the store. */
        public synchronized static PaymentMethodStore getStore(Context context) {
            if (instance == null) {
                instance = new PaymentMethodStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        public synchronized static void resetInstance() {
            instance = null;
        }
    }
}
