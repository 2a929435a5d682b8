/*
 * Builds an OrderViewModel from the table cursor's current state, the issuing operator, and the
 * comment and payment method passed in by the caller. setAllValues fills in the buyer, intro text,
 * total, date and table name. It then serializes the order list into the content, prefixed with
 * the table name in triple brackets. Finally it deep-copies the rows and partner into the
 * "original" fields. Both the save step and the Valrinia send step build their models through it.
 */
package si.valrinia.POS_local.order_finishing;

import java.util.ArrayList;
import java.util.Date;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerRowMapper;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.order_formatting_serialization.Serialization;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class OrderViewModelCreator {

    ITableCursor cursor;
    ValriniaOperater izstavljalec;

    public OrderViewModelCreator(ITableCursor cursor, ValriniaOperater izstavljalec) {
        this.cursor = cursor;
        this.izstavljalec = izstavljalec;
    }

    public OrderViewModel setAllValues(String comment, String paymentMethod) throws Exception {
        OrderViewModel ovm = new OrderViewModel();

        Partner partner = cursor.getPartner();

        setBuyer(ovm, partner);
        ovm.setUvodniTekst(cursor.getUvodniTekst() != null ? cursor.getUvodniTekst().getText() : "");
        ovm.setTxtDavcnaSt(cursor.getUvodniTekst() != null ? cursor.getUvodniTekst().getTxtDavcnaSt() : "");
        // With no intro text on the cursor, the text and tax number become empty strings and isSI
        // becomes false.
        ovm.setIsSI(cursor.getUvodniTekst() != null ? cursor.getUvodniTekst().isSI() : false);
        ovm.setComment(comment);
        ovm.setIzstavljalecTaxnum(izstavljalec.taxnum);
        ovm.setIzstavljalecUsername(izstavljalec.username);
        ovm.setPaymentMethod(paymentMethod);
        // The total has two decimals plus "EUR". String.format uses the default locale, so the
        // decimal separator can be a comma.
        ovm.setTotal(String.format("%.2f EUR", cursor.getSumOfArticlesOnOrderList()));
        ovm.setDate(new Date(System.currentTimeMillis()));
        // This must be set before setContent, which reads getTableName for the content prefix.
        ovm.setTableName(String.valueOf(GPersistentCurrentTable.Get()));

        setContent(ovm, partner);

        // invoice number is not known at creation of OVM, it is set when the order is saved
        ovm.setExported(false);

        preserveOriginalList(cursor, ovm);

        return ovm;
    }

    private void setBuyer(OrderViewModel ovm, Partner partner) {
        if (partner != null) {
            ovm.setBuyer(partner.getSifra());
            ovm.setBuyerTaxNumber(buyerTaxNumber(partner.getRow()));
        } else {
            ovm.setBuyer("");
            ovm.setBuyerTaxNumber("");
        }
    }

    /**
     * Uses the global customer header row if there is one, otherwise the mapper's default. It maps
     * the partner row into a record to read its tax fields.
     */
    private static String buyerTaxNumber(Row partnerRow) {
        if (partnerRow == null) return "";
        Row headerRow = GGlobals.sifrantKupcevHeaderRow != null
                ? GGlobals.sifrantKupcevHeaderRow
                : PartnerRowMapper.headerRow();
        return buyerTaxNumber(new PartnerRowMapper(headerRow).toRecord(partnerRow, 0));
    }

    /**
     * Prefers the tax number with all whitespace removed and falls back to the VAT id if that is
     * empty. For example, " 12 34 " gives "1234". The record must not be null.
     */
    static String buyerTaxNumber(PartnerRecord record) {
        String taxId = compact(record.getTaxNumber());
        return !taxId.isEmpty() ? taxId : compact(record.getVatId());
    }

    private static String compact(String value) {
        if (value == null) return "";
        return value.replaceAll("\\s+", "");
    }

    private void setContent(OrderViewModel ovm, Partner partner) {
        Row partnerRow = partner != null ? partner.getRow() : null;
        String content = Serialization.simpleSerializeOrderList(cursor.getCurrentOrderList(), partnerRow);
        ovm.setContent("[[[" + ovm.getTableName() + "]]]" + content);
    }

    /**
     * Deep-copies the rows so later edits at the table do not change the stored original. The
     * header row is passed as is, and the partner is deep-copied only when one is set.
     */
    private void preserveOriginalList(ITableCursor cursor, OrderViewModel ovm) {
        OrderList source = cursor.getCurrentOrderList();

        ArrayList<Row> original = new ArrayList<>(source.getOrderList().size());
        for(Row row : source.getOrderList()){
            original.add(row.deepCopy());
        }
        ovm.setOriginalOrderList(original);

        ovm.setOriginalHeaderRow(source.getHeaderRow());
        ovm.setOriginalPartner(cursor.getPartner() != null ? cursor.getPartner().deepCopy() : null);
    }
}
