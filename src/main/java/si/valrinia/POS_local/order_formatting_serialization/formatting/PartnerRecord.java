/*
 * Resolves where each buyer field sits in the current buyer header, then copies the five values
 * out of the given row as strings that are never null. Both steps happen in the constructor, so
 * the fields reflect the header as it was at that moment. isEmpty and postaInKraj only read the
 * copied strings.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.sqlite.PartnerRowMapper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** Buyer details read by header column name from the buyer sifrant row,
 *  with fixed column positions as fallback. */
public class PartnerRecord {
    public Row kupecRow;
    public String partner = "", id = "", ulica = "", posta = "", kraj = "";
    public int partnerIndex, idIndex, ulicaIndex, postaIndex, krajIndex;

    private static final int POS_OZNAKA = 0;
    private static final int POS_PARTNER = 1;
    private static final int POS_ULICA = 2;
    private static final int POS_POSTA = 3;
    private static final int POS_KRAJ = 4;
    private static final int POS_IDENTIFIKACIJSKA = 9;

    public PartnerRecord(Row kupecRow) {
        this.kupecRow = kupecRow;
        // The global header is preferred; the mapper's header is used only when no global header
        // is loaded.
        Row header = GGlobals.sifrantKupcevHeaderRow != null
                ? GGlobals.sifrantKupcevHeaderRow
                : PartnerRowMapper.headerRow();
        partnerIndex = index(header, POS_PARTNER, "Partner");
        idIndex = index(header, POS_IDENTIFIKACIJSKA,
                "Identifikacijska številka", "Identifikacijska ?tevilka");
        ulicaIndex = index(header, POS_ULICA, "Ulica");
        postaIndex = index(header, POS_POSTA, "Pošta", "Po?ta");
        krajIndex = index(header, POS_KRAJ, "Kraj");
        partner = value(partnerIndex);
        id = value(idIndex);
        ulica = value(ulicaIndex);
        posta = value(postaIndex);
        kraj = value(krajIndex);
    }

    /**
     * Tries each name in turn and returns the first column found, since parseColumnIndex gives a
     * negative value for an absent name. With no header or no match, the fixed position is used;
     * for example, Kraj falls back to 4.
     */
    private static int index(Row header, int fallback, String... names) {
        if (header != null) {
            for (String name : names) {
                int i = OrderListHelper.parseColumnIndex(header, name);
                if (i >= 0) {
                    return i;
                }
            }
        }
        return fallback;
    }

    /**
     * A missing row or column list, an out-of-range index and a null cell all read as empty, so
     * the fields never hold null.
     */
    private String value(int index) {
        if (kupecRow == null || kupecRow.columns == null
                || index < 0 || index >= kupecRow.columns.size()) {
            return "";
        }
        String value = kupecRow.columns.get(index).getValue();
        return value == null ? "" : value;
    }

    /**
     * Values that are only whitespace count as empty.
     */
    public boolean isEmpty() {
        return partner.trim().isEmpty()
                && id.trim().isEmpty()
                && ulica.trim().isEmpty()
                && posta.trim().isEmpty()
                && kraj.trim().isEmpty();
    }

    /**
     * Trims both parts and adds the joining space only when both are present: posta " 1000 " with
     * a blank kraj gives "1000".
     */
    public String postaInKraj() {
        if (posta.trim().isEmpty()) {
            return kraj.trim();
        }
        if (kraj.trim().isEmpty()) {
            return posta.trim();
        }
        return posta.trim() + " " + kraj.trim();
    }
}
