/*
 * Sends to Valrinia only the order quantities not yet sent for the cursor's table. Execute reads
 * the held quantities from NarociloSent and works out the remaining rows. It exports those rows at
 * net value with no discount, then records the new sent totals and a pending marker. Finally it
 * notifies on the UI thread and hands the sent order to next. Unlike the save step, exceptions
 * reach the caller.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.valrinia_sync.ValriniaSyncSettings;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.order_formatting_serialization.Serialization;
import si.valrinia.POS_local.orders_full.exporting.OrderExporter;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class SendNarociloOperation extends FinishingOperationBase implements IFinishingOperation {

    private ITableCursor cursor;
    private ValriniaOperater izstavljalec;
    private Runnable onSent;

    public SendNarociloOperation(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    public void setCursor(ITableCursor cursor) {
        this.cursor = cursor;
    }

    public void setIzstavljalec(ValriniaOperater izstavljalec) {
        this.izstavljalec = izstavljalec;
    }

    public void setOnSent(Runnable onSent) {
        this.onSent = onSent;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        IDataAccessor dataAccessor = DataAccessorSingleton.getInstance();
        if (dataAccessor == null)
            throw new Exception("Naprava ni povezana z računom na strežniku.");

        // The cursor must be set through setCursor before Execute.
        int tableIndex = cursor.getTableIndex();
        Map<String, Double> sent = NarociloSent.held(tableIndex);
        List<Row> toSend = NarociloSent.toSend(cursor.getOrderList(), sent);
        // When nothing is new, only a toast is shown. Nothing is exported or recorded, and next is
        // not called.
        if (toSend.isEmpty()) {
            say("Ni novih artiklov za Valrinia");
            return;
        }

        OrderViewModelCreator creator = new OrderViewModelCreator(cursor, izstavljalec);
        // The comment and payment method are empty, and the content is replaced below. The total
        // and buyer still come from the whole table.
        OrderViewModel sentOrder = creator.setAllValues("", "");
        // Export only the newly added lines, at net value and with no discount.
        // Local rows stay gross.
        sentOrder.setContent(prefixed(tableIndex, NarociloSent.asSentToValrinia(toSend)));
        new OrderExporter(dataAccessor).exportOrder(sentOrder);

        // The totals are recorded only after a successful export, so a failed export sends the
        // same lines again next time. For example, with 2 held and a line of 5, 3 is sent and 5 is
        // stored.
        NarociloSent.remember(tableIndex, NarociloSent.plus(sent, toSend));
        // Mark the table as pending since the last Valrinia read.
        NarociloSent.markPending(tableIndex, ValriniaSyncSettings.lastReadAt());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onSent != null) onSent.run();
                Toast.makeText(activity, "Naročilo je bilo poslano v Valrinia",
                        Toast.LENGTH_SHORT).show();
            }
        });

        if (next != null) {
            // The original list holds the gross rows that went out, not the net-adjusted copies
            // used for the export.
            sentOrder.setOriginalOrderList(new java.util.ArrayList<>(toSend));
            next.Execute(data, sentOrder);
        }
    }

    /**
     * The prefix uses the table index, whereas OrderViewModelCreator uses the current table name.
     * The cursor's header row is used to serialize.
     */
    private String prefixed(int tableIndex, List<Row> toSend) {
        Partner partner = cursor.getPartner();
        OrderList sent = new OrderList(new java.util.ArrayList<>(toSend), cursor.getHeaderRow());
        StringBuilder builder = new StringBuilder();
        builder.append("[[[").append(tableIndex).append("]]]");
        builder.append(Serialization.simpleSerializeOrderList(sent, partner == null ? null : partner.getRow()));
        return builder.toString();
    }

    private void say(String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
