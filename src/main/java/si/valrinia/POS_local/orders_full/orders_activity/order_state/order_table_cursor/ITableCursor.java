/*
 * Adds to the order operations those of a cursor bound to one table: its index and partner, bulk
 * append and clearing of lines, access to the underlying OrderList, and flush for buffered saves.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import java.util.List;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.IOrderList;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public interface ITableCursor extends IOrderList {
    void appendLines(List<Row> rows);
    void clearOrderList();
    OrderList getCurrentOrderList();
    int getTableIndex();
    void setPartner(Partner partner);
    Partner getPartner();
    void flush();
}
