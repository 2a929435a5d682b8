/*
 * Holds one table's order lines together with the header row naming their columns and the Uvodni
 * intro text, with no checks on any of them.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import java.util.ArrayList;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

/**
 * What is stored for one table under ORDER_LIST_n: its lines, their header and the intro text.
 */
public class OrderListStruct {
    /**
     * The getters return these references themselves, so changes made through them change this
     * struct.
     */
    private ArrayList<Row> orderList;
    private Row headerRow;
    private Uvodni uvodniTekst;

    public OrderListStruct(ArrayList<Row> orderList, Row headerRow, Uvodni uvodniTekst) {
        this.orderList = orderList;
        this.headerRow = headerRow;
        this.uvodniTekst = uvodniTekst;
    }

    public ArrayList<Row> getOrderList() {
        return orderList;
    }

    public Row getHeaderRow() {
        return headerRow;
    }

    public Uvodni getUvodniTekst() {
        return uvodniTekst;
    }
}
