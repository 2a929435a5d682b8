/*
 * Wraps another table cursor and keeps a persistent true/false flag per table index in a JSON map
 * under TABLE_COLOR. Adding lines or setting the Uvodni text sets the table's flag to true.
 * Deleting or clearing sets it to false, and a removal does so when the list is left empty. Every
 * other call passes straight through. Each flag is written after the wrapped call returns, keyed
 * by the wrapped cursor's table index.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

public class StoreTableColors_TableCursor implements ITableCursor{

    public static final String PREF = "TABLE_COLOR";
    /**
     * Receives every call; this class holds no order state of its own.
     */
    ITableCursor next;

    public StoreTableColors_TableCursor(ITableCursor next) {
        this.next = next;
    }

    @Override
    public void deleteOrder() {
        next.deleteOrder();
        setValue(false);
    }

    @Override
    public void removeArticleFromOrderList(int i) {
        next.removeArticleFromOrderList(i);
        // The flag becomes false only when the removal leaves no rows, and separation rows count
        // as rows here.
        if(next.getOrderList().size()==0) {setValue(false);};
    }

    @Override
    public void removeArticleFromOrderList(Row row) {
        next.removeArticleFromOrderList(row);
        if(next.getOrderList().size()==0) {setValue(false);};
    }

    @Override
    public void addArticleOnOrderList(Row row) {
        next.addArticleOnOrderList(row);
        // Set to true after every addition, including when the wrapped cursor merged the article
        // into an existing line.
        setValue(true);

    }

    @Override
    public void addArticleOnOrderList(Row row, int i) {
        next.addArticleOnOrderList(row,i);
        setValue(true);
    }

    @Override
    public void setUvodniTekst(Uvodni uvodni) {
        next.setUvodniTekst(uvodni);
        // Setting the Uvodni text marks the table even when it has no lines.
        setValue(true);
    }

    @Override
    public Uvodni getUvodniTekst() {
        return next.getUvodniTekst();
    }

    @Override
    public void appendLines(List<Row> rows) {
        next.appendLines(rows);
        // Appending to an empty order with no rows leaves the flag as it was.
        if(next.getOrderList().size()>0) {setValue(true);};
    }

    @Override
    public void clearOrderList() {
        next.clearOrderList();
        setValue(false);
    }

    @Override
    public ArrayList<Row> getOrderList() {
        return next.getOrderList();
    }

    @Override
    public Row getHeaderRow() {
        return next.getHeaderRow();
    }

    @Override
    public BigDecimal getSumOfArticlesOnOrderList() throws Exception {
        return next.getSumOfArticlesOnOrderList();
    }

    @Override
    public BigDecimal getTotalKolicinaOfArticlesOnOrderList() {
        return next.getTotalKolicinaOfArticlesOnOrderList();
    }

    @Override
    public void setAmount(int i, String amount) {
        // Line edits leave the flag unchanged.
        next.setAmount(i,amount);
    }

    @Override
    public String getAmount(int i) {
        return next.getAmount(i);
    }

    @Override
    public void setPrice(int i, String price) {
        next.setPrice(i,price);
    }

    @Override
    public void setDiscount(int i, String discount) {
        next.setDiscount(i,discount);
    }

    @Override
    public String getDiscount(int i) {
        return next.getDiscount(i);
    }

    @Override
    public void applyPricing(int i, String price, String discount, LinePricing pricing) {
        next.applyPricing(i,price,discount,pricing);
    }

    @Override
    public void setComment(int i, String comment) {
        next.setComment(i,comment);
    }

    @Override
    public OrderList getCurrentOrderList() {
        return next.getCurrentOrderList();
    }

    @Override
    public int getTableIndex() {
        return next.getTableIndex();
    }

    @Override
    public void setPartner(Partner partner) {
        next.setPartner(partner);
    }

    @Override
    public Partner getPartner() {
        return next.getPartner();
    }

    @Override
    public void flush() {
        next.flush();
    }


    /**
     * Reads, changes and writes back the whole map: the stored JSON is parsed back to Integer keys
     * through the TypeToken, the entry for the current table is replaced, and the map is stored
     * again. An empty stored string starts a new map. Example: a stored map of 2 to true, after
     * table 5 is cleared, becomes 2 to true and 5 to false.
     */
    void setValue(boolean value) {
        int activeTableIdx = next.getTableIndex();
        String json = GPersistentString.Get(PREF);
        java.util.HashMap<Integer, Boolean> map = new java.util.HashMap<>();
        Gson gson = GsonProvider.get();
        if (!json.isEmpty()) {
            TypeToken<java.util.HashMap<Integer, Boolean>> tt =
                    new TypeToken<java.util.HashMap<Integer, Boolean>>() {};
            map = gson.fromJson(json, tt.getType());
        }
        map.put(activeTableIdx, value);
        json = gson.toJson(map);
        GPersistentString.Set(PREF, json);

    }


}
