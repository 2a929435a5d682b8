/*
 * Declares the operations on one order: a list of article rows laid out by a header row, with
 * totals, position-based edits of quantity, price, discount, comment and pricing, removal and
 * insertion of articles, deletion of the whole order, and the order's Uvodni text. In the
 * implementations shown, i is a row's position in the list returned by getOrderList.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state;

import java.math.BigDecimal;
import java.util.ArrayList;

import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

public interface IOrderList {
    ArrayList<Row> getOrderList();
    Row getHeaderRow();
    BigDecimal getSumOfArticlesOnOrderList() throws Exception;
    BigDecimal getTotalKolicinaOfArticlesOnOrderList();
    void setAmount(int i, String amount);
    String getAmount(int i);
    void setPrice(int i, String price);
    void setDiscount(int i, String discount);
    String getDiscount(int i);
    void applyPricing(int i, String price, String discount, LinePricing pricing);
    void setComment(int i,String comment);
    void deleteOrder();
    void removeArticleFromOrderList(int i);
    void removeArticleFromOrderList(Row row);
    void addArticleOnOrderList(Row row);
    void addArticleOnOrderList(Row row, int i);
    void setUvodniTekst(Uvodni uvodni);
    Uvodni getUvodniTekst();
}
