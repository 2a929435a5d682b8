package si.valrinia.POS_local.order_formatting_serialization;

import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * The plain text form of an order list that is exported to Valrinia, in the shape the stored
 * content has after its "[[[table]]]" prefix: "name|code|", then one
 * "barcode,price,quantity,comment;" per line and "LOCITEV;" for a separator.
 */
public class Serialization {

    private Serialization() { }

    /** The partner's name and code come from columns 1 and 0 of its row; no partner gives "||". */
    public static String simpleSerializeOrderList(OrderList list, Row partnerRow) {
        StringBuilder content = new StringBuilder();
        content.append(OrderLines.get(partnerRow, OrderLines.NAME)).append("|")
                .append(OrderLines.get(partnerRow, OrderLines.CODE)).append("|");

        for (Row line : list.getOrderList()) {
            if (OrderLines.isSeparator(line)) {
                content.append("LOCITEV;");
                continue;
            }
            content.append(OrderLines.get(line, OrderLines.BARCODE)).append(",")
                    .append(OrderLines.get(line, OrderLines.PRICE).replace(',', '.')).append(",")
                    .append(OrderLines.get(line, OrderLines.QUANTITY).replace(',', '.')).append(",")
                    .append(OrderLines.get(line, OrderLines.COMMENT)).append(";");
        }
        return content.toString();
    }
}
