/*
 * Builds one priced line item from an order row by looking up its cells under the order's header
 * row. Numbers are read after commas are turned into points. The stored price already has the
 * discount taken off.
 */
package si.valrinia.POS_local.obracun;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class InvoiceItem {
    double price;
    double quantity;
    double discount;
    double tax;
    String name, itemId;
    String paymentType;

    public InvoiceItem() {
    }

    public String getPaymentType(){return paymentType;}

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public double getDiscount() {
        return discount;
    }

    public double getTax() {
        return tax;
    }

    public static InvoiceItem FromRow(Row row, Row headerRow, String paymentMethod){

        // Decimal commas are turned into points so Double.parseDouble reads "12,50" as 12.5; a
        // cell that still isn't a number throws NumberFormatException out of FromRow.
        String priceW = OrderListHelper.GetValue_ByColumnName(row,headerRow,"Cena z davkom").replace(",",".");
        // Quantity comes from the first column whose name begins with this prefix, and the item id
        // and name below come from columns matched by their endings.
        String quantityS = OrderListHelper.GetValue_ByColumnNamePrefix(row,headerRow,"Koli").replace(",",".");
        double price = Double.parseDouble(priceW);
        double quantity = Double.parseDouble(quantityS);
        String tax = OrderListHelper.GetValue_ByColumnName(row,headerRow,"Davek").replace(",",".");
        double discount = Double.parseDouble(OrderListHelper.GetValue_ByColumnName(row,headerRow,"Popust").replace(",","."));
        String itemId = OrderListHelper.GetValue_ByColumnNamePostfix(row, headerRow, "ifra artikla");
        String name = OrderListHelper.GetValue_ByColumnNamePostfix(row, headerRow, "Naziv");

        InvoiceItem item = new InvoiceItem();
        item.name = name;
        item.itemId = itemId;
        item.quantity = Double.parseDouble(quantityS);
        // The discount is a percentage taken off the gross price: 10.00 with discount 20 gives
        // 10.00 × (1 - 0.2) = 8.00.
        item.price = Double.parseDouble(priceW) * (1 - (discount / 100));
        item.discount = discount;
        item.tax = Double.parseDouble(tax);
        item.paymentType = paymentMethod;
        return item;

    }
}
