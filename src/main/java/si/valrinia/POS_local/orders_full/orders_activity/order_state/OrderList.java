/*
 * Holds one order as a mutable list of article rows whose columns follow a header row, finding the
 * quantity, comment, discount, price and barcode columns by their header labels once at
 * construction. Rows may lack the trailing quantity, comment and discount columns, so those are
 * appended with defaults before such a row is written to. Rows whose first column reads SEPARATION
 * split the list into sections. Additions and duplicate lookups look only at the section after the
 * last separation, and totals skip separation rows. Two persistent settings decide where new
 * articles go and whether duplicates are merged.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;
import si.valrinia.POS_local.till.Quantity;

public class OrderList implements IOrderList {
    Uvodni uvodniTekst;
    private ArrayList<Row> orderList;
    private Row headerRow;
    /**
     * Column positions set by parseColumnIndices; an index stays 0 when the header has no column
     * with that label, so reads and writes through it then hit the first column.
     */
    int kolicinaIndex;
    int komentarIndex;
    int barcodeIndex;
    int cenaZDavkomIndex;
    int popustIndex;



    /**
     * Keeps the given list and header row themselves, so changes made through this object show in
     * the caller's list; a null for either throws IllegalArgumentException.
     */
    public OrderList(ArrayList<Row> orderList, Row headerRow) {
        if (orderList == null) throw new IllegalArgumentException();
        if (headerRow == null) throw new IllegalArgumentException();
        this.orderList = orderList;
        this.headerRow = headerRow;
        OrderLines.addUnitColumn(this.headerRow,this.orderList);
        // Indices are parsed after addUnitColumn so they match the header as that call leaves it.
        parseColumnIndices();

        // Only the first row is padded here; other rows are padded when setComment, applyPricing
        // or addArticleOnOrderList touches them.
        if (!this.orderList.isEmpty()) {
            if (!quantityColumnAlreadyAdded(this.orderList.get(0))) {
                this.orderList.get(0).columns.add(addQuantityColumn());
            }
            if (!commentColumnAlreadyAdded(this.orderList.get(0))) {
                this.orderList.get(0).columns.add(addKomentarColumn());
            }
            if (!discountColumnAlreadyAdded(this.orderList.get(0))) {
                this.orderList.get(0).columns.add(addDiscountColumn());
            }
        }
    }

    /**
     * A column counts as present when the row is long enough to reach its index. Padding appends
     * at the end, so a column lands at its index only when the row is short by exactly the
     * trailing columns: with Količina at 10, Komentar at 11 and Popust at 12, a 10-column row gets
     * quantity (size 11), then comment (12), then discount (13).
     */
    private boolean quantityColumnAlreadyAdded(Row row) {
        return row.columns.size() >= kolicinaIndex + 1;
    }

    private boolean commentColumnAlreadyAdded(Row row) {
        return row.columns.size() >= komentarIndex + 1;
    }

    private boolean discountColumnAlreadyAdded(Row row) {
        return row.columns.size() >= popustIndex + 1;
    }

    /**
     * Labels are matched exactly against the header values; if a label occurs twice the later
     * column wins.
     */
    private void parseColumnIndices() {
        for (int i = 0; i < headerRow.columns.size(); i++) {
            String itemValue = headerRow.columns.get(i).getValue();
            if (itemValue.equals("Barkoda")) {
                barcodeIndex = i;
            }
            else if (itemValue.equals("Cena z davkom")) {
                cenaZDavkomIndex = i;
            }
            else if (itemValue.equals("Količina")) {
                kolicinaIndex = i;
            }
            else if (itemValue.equals("Komentar")) {
                komentarIndex = i;
            }
            else if (itemValue.equals("Popust")) {
                popustIndex = i;
            }
        }
    }

    @Override
    public ArrayList<Row> getOrderList() {
        return orderList;
    }

    @Override
    public Row getHeaderRow() {
        return headerRow;
    }

    /**
     * The double total goes through BigDecimal.valueOf, which takes its shortest decimal form, and
     * is then rounded HALF_UP to two places: 12.345 becomes 12.35 and 12.344 becomes 12.34.
     */
    @Override
    public BigDecimal getSumOfArticlesOnOrderList() throws Exception {
        // Rounded to cents, so no binary expansion digits of the double sum are carried.
        return BigDecimal.valueOf(getTotal()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Separation rows are left out so the tax-class calculation sees only article rows; the result
     * is the sum of what getTotalNoDdv and getTotalDdv derive from that calculation, as a double.
     */
    private double getTotal() throws Exception {
        ArrayList<Row> orderList = this.orderList;
        ArrayList<Row> orderListWithoutSeparations = new ArrayList<Row>();
        for (Row row: orderList) {
            if (!row.columns.get(0).getValue().equals("SEPARATION")) {
                orderListWithoutSeparations.add(row);
            }
        }

        SFurs_TaxesPerSeller taxes = new TotalPrice_ByTaxClass_OrderViewModel().Execute(orderListWithoutSeparations,headerRow);
        return TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxes) + TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxes);
    }

    @Override
    public BigDecimal getTotalKolicinaOfArticlesOnOrderList() {
        // Starts at 0.00 so the sum keeps at least two decimal places: quantities 1 and 2.5 give
        // 1.00 and then 3.50. Each quantity must be plain BigDecimal syntax, so a value with a
        // decimal comma throws NumberFormatException.
        BigDecimal total = new BigDecimal(BigInteger.ZERO, 2);
        for (int i = 0; i < orderList.size(); i++) {
            if (!orderList.get(i).columns.get(0).getValue().equals("SEPARATION")) {
                String kolicina = orderList.get(i).columns.get(kolicinaIndex).getValue();
                total = total.add(new BigDecimal(kolicina));
            }
        }
        return total;
    }

    @Override
    public void setAmount(int i, String amount) {
        // Stores the text as given, with no padding or parsing, so the row must already reach
        // kolicinaIndex.
        orderList.get(i).columns.get(kolicinaIndex).setValue(amount);
    }
    @Override
    public String getAmount(int i) {
        return orderList.get(i).columns.get(kolicinaIndex).getValue();
    }
    @Override
    public void setPrice(int i, String price) {
        Row row = orderList.get(i);
        // Dots become commas, so 3.50 is stored as 3,50; the line's pricing is then replaced by
        // LinePricing.manual of its previous pricing.
        row.columns.get(cenaZDavkomIndex).setValue(price.replace(".", ","));
        row.pricing = LinePricing.manual(row.pricing);
    }

    @Override
    public void setDiscount(int i, String discount) {
        Row row = orderList.get(i);
        // The discount text is stored unchanged and the pricing switched to manual, as in
        // setPrice.
        row.columns.get(popustIndex).setValue(discount);
        row.pricing = LinePricing.manual(row.pricing);
    }

    /**
     * Pads the row first so the discount column exists. Unlike setPrice and setDiscount, the given
     * pricing replaces the line's pricing as is instead of being made manual.
     */
    @Override
    public void applyPricing(int i, String price, String discount, LinePricing pricing) {
        Row row = orderList.get(i);

        if (!quantityColumnAlreadyAdded(row)) {
            row.columns.add(addQuantityColumn());
        }
        if (!commentColumnAlreadyAdded(row)) {
            row.columns.add(addKomentarColumn());
        }
        if (!discountColumnAlreadyAdded(row)) {
            row.columns.add(addDiscountColumn());
        }

        row.columns.get(cenaZDavkomIndex).setValue(price.replace(".", ","));
        row.columns.get(popustIndex).setValue(discount);
        row.pricing = pricing;
    }

    @Override
    public String getDiscount(int i) {
        return orderList.get(i).columns.get(popustIndex).getValue();
    }

    @Override
    public void setComment(int i, String comment) {
        // The row is padded first because rows other than the first may have been stored without
        // the trailing columns.
        Row row = orderList.get(i);

        if (!quantityColumnAlreadyAdded(row)) {
            row.columns.add(addQuantityColumn());
        }
        if (!commentColumnAlreadyAdded(row)) {
            row.columns.add(addKomentarColumn());
        }
        if (!discountColumnAlreadyAdded(row)) {
            row.columns.add(addDiscountColumn());
        }

        orderList.get(i).columns.get(komentarIndex).setValue(comment);
    }

    @Override
    public void deleteOrder() {
        // Drops the reference to the list instead of emptying it, so the caller's list object
        // keeps its rows.
        orderList = null;
    }

    @Override
    public void removeArticleFromOrderList(int i) {
        orderList.remove(i);
    }

    @Override
    public void removeArticleFromOrderList(Row row) {
        int sepIndex = findLastSeparationIndex();
        // Only the section after the last separation is searched (from index 0 when there is
        // none). Only the first row there with the same first-column value is removed, bundle-free
        // lines excepted; with no match the list is left unchanged.
        int foundIndex = checkIfArticleAlreadyOnOrderList(sepIndex+1, row);
        if (foundIndex != -1) {
            orderList.remove(foundIndex);
        }
    }

    @Override
    public void addArticleOnOrderList(Row row) {
        if (!quantityColumnAlreadyAdded(row)) {
            row.columns.add(addQuantityColumn());
        }
        if (!commentColumnAlreadyAdded(row)) {
            row.columns.add(addKomentarColumn());
        }
        if (!discountColumnAlreadyAdded(row)) {
            row.columns.add(addDiscountColumn());
        }
        // A separation row is appended at the end, opening a new section, and is never merged.
        if (isSeparation(row)) {
            orderList.add(row);
            return;
        }
        
        int startIndex = findLastSeparationIndex() + 1;
        int foundIndex = checkIfArticleAlreadyOnOrderList(startIndex, row);
        // The quantity column is looked up in the global article header row, not through this
        // list's kolicinaIndex.
        int quantity = OrderListHelper.parseColumnIndex(GGlobals.sifrantArtiklovHeaderRow, "Količina");

        // A matching line exists. If the setting duplicateItem equals NOV_ARTIKEL the article is
        // still added as its own line; otherwise the matched line's quantity grows by one (2
        // becomes 3, in the form Quantity.stored writes) and the new row is not added.
        if (foundIndex != -1) {
            if (GPersistentString.Get("duplicateItem").equals("NOV_ARTIKEL")) {
                insertArticle(row, startIndex);
                return;
            }
            String quantityVal = orderList.get(foundIndex).columns.get(quantity).getValue();
            String newQuantityVal = Quantity.stored(Quantity.parse(quantityVal).add(BigDecimal.ONE));
            orderList.get(foundIndex).columns.get(quantity).setValue(newQuantityVal);
        }
        else
            insertArticle(row,startIndex);
    }

    @Override
    public void addArticleOnOrderList(Row row, int i) {
        orderList.add(i, row);
    }
    @Override
    public void setUvodniTekst(Uvodni uvodniTekst) {
        this.uvodniTekst = uvodniTekst;
    }

    @Override
    public Uvodni getUvodniTekst() {
        return uvodniTekst;
    }

    private void insertArticle(Row row, int i) {
        // The setting izberiArtikel decides placement: ZACETEK puts the row at the start of the
        // current section, SIFRA keeps the section ordered by first column, and any other value
        // appends it at the end of the list.
        String izberi = GPersistentString.Get("izberiArtikel");
        if (izberi.equals("ZACETEK")) {
            orderList.add(i, row);
        }
        else if (izberi.equals("SIFRA")) {
            i = findSortedInsertIndex(i, row);
            orderList.add(i, row);
        }
        else {
            orderList.add(row);
        }
    }
    /**
     * Returns the first position from i whose first-column key sorts after the new row's key, or
     * the list size when none does. Keys are compared with String.compareTo, character by
     * character, so 10 comes before 9. Example: section keys A1, B2 and new key B0 give the index
     * of B2.
     */
    private int findSortedInsertIndex(int i, Row row) {
        String rowKey = row.columns.get(0).getValue();
        for (; i < orderList.size(); i++) {
            if (isSeparation(orderList.get(i))) continue;
            String orderKey = orderList.get(i).columns.get(0).getValue();
            if(rowKey.compareTo(orderKey) < 0) {
                return i;
            }
        }
        return orderList.size();
    }
    /**
     * Scans from the end and returns -1 when there is no separation, so callers adding one start
     * at index 0.
     */
    private int findLastSeparationIndex() {
        for (int i = orderList.size() - 1; i >= 0; i--) {
            if (isSeparation(orderList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on the first column value from indexSeparation onward; bundle-free lines are
     * skipped, so they are never merged into or removed by row lookup.
     */
    private int checkIfArticleAlreadyOnOrderList(int indexSeparation, Row row) {
        for (int i = indexSeparation; i < orderList.size(); i++) {
            if (!LinePricing.isBundleFree(orderList.get(i).pricing)
                    && orderList.get(i).columns.get(0).getValue().equals(row.columns.get(0).getValue())) {
                return i;
            }
        }
        return -1;
    }

    private boolean isSeparation(Row row) {
        return row.columns.get(0).getValue().equals("SEPARATION");
    }

    /**
     * A padded quantity defaults to 1, a comment to empty and a discount to 0.
     */
    private Column addQuantityColumn() {
        return new Column("#ffffff", false, "#000000", "left", "Normal","1","middle");
    }
    private Column addKomentarColumn() {
        return new Column("#ffffff", false, "#000000", "left", "Normal","","middle");
    }
    private Column addDiscountColumn() {
        return new Column("#ffffff", false, "#000000", "left", "Normal","0","middle");
    }

}
