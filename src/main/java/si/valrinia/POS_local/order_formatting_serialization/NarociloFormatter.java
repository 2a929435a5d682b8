/*
 * Builds the order slip as tagged text lines, in this order: a centred title tag, the header from
 * a FormatterFactory created with false, a table-and-operator block, the item lines from
 * SpecificationFormatter, and the trimmed comment when there is one. Unlike RacunFormatter, it
 * passes no header map or fiscal data to the header formatter, and it always formats items with
 * davcniZavezanec set to false.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillTables;

/**
 * Oblika naročila: naslov, glava, miza + operater, vrstice artiklov, komentar.
 */
public class NarociloFormatter{

	private final int rowWidth;
	private final FormatterFactory factory = new FormatterFactory(false);

	public NarociloFormatter(int rowWidth) {
		this.rowWidth = rowWidth;
	}

	public ArrayList<String> Format(OrderViewModel order) throws Exception {

		Row partner = order.getOriginalPartner() == null
				? null : order.getOriginalPartner().getRow();

		ArrayList<String> content = new ArrayList<>();

		content.add("{C{C{NAROČILO}C}C}");

		content.addAll(factory.GetHeaderFormatter(null, null).Format(order, partner, rowWidth));

		appendMizaAndOperater(content, order);

		content.addAll(
				new SpecificationFormatter(rowWidth, false, factory).Format(order));

		String comment = order.getComment();
		if (comment != null && !comment.trim().isEmpty()) {
			content.add(comment.trim());
		}

		return content;
	}

	private static void appendMizaAndOperater(List<String> content, OrderViewModel order) {
		String miza = order.getTableName();
		if (miza != null && !miza.trim().isEmpty()) {
			String label;
			try {
				// A numeric table name becomes a TillTables label, e.g. " 5 " parses as 5; a
				// non-numeric name such as "A1" is printed trimmed, as it is.
				label = TillTables.label(Integer.parseInt(miza.trim()));
			} catch (NumberFormatException e) {
				label = miza.trim();
			}
			content.add("{!{!{Miza: " + label + "}!}!}");
		}
		String izstavljalec = order.getIzstavljalecUsername();
		if (izstavljalec != null && !izstavljalec.trim().isEmpty()) {
			content.add("Operater: " + izstavljalec.trim());
		}
	}
}
