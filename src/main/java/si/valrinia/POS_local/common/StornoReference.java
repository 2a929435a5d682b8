package si.valrinia.POS_local.common;

import android.content.Context;

import java.text.SimpleDateFormat;

import si.valrinia.POS_local.data.sqlite.OrderStore;

/** The document a storno annuls: its number as printed and its issue date and time. */
public class StornoReference {

    private final String identifier;
    private final String issuedAtText;

    private StornoReference(String identifier, String issuedAtText) {
        this.identifier = identifier;
        this.issuedAtText = issuedAtText;
    }

    /**
     * Invoices are named premise-device-number, delivery notes by their number
     * alone, dashes removed from the number as on the printed original.
     */
    public static StornoReference of(OrderViewModel original) {
        String number = original.getInvoiceNumber() == null ? "" : original.getInvoiceNumber().replace("-", "");
        String premise = original.getBusinessPremiseId();
        String device = original.getElectronicDeviceId();
        String identifier = number;
        if (!number.isEmpty() && !"Dobavnica".equals(original.getPaymentMethod())
                && premise != null && !premise.isEmpty() && device != null && !device.isEmpty())
            identifier = premise + "-" + device + "-" + number;
        String issuedAt;
        try {
            issuedAt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(original.getDate());
        } catch (Exception noDate) {
            issuedAt = null;
        }
        return new StornoReference(identifier, issuedAt);
    }

    /** Looks up the original of a storno read back from the store, where the reference isn't kept. */
    public static void fill(Context context, OrderViewModel order) {
        if (order == null || !order.getIsStornoInvoice() || order.getStornoReference() != null) return;
        OrderViewModel original = OrderStore.Factory.getStore(context).getStornoOriginal(order);
        if (original != null) order.setStornoReference(of(original));
    }

    public String identifier() {
        return identifier;
    }

    public String issuedAtText() {
        return issuedAtText;
    }
}
