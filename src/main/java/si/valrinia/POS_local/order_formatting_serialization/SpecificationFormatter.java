/*
 * Turns the order's line list into printable item lines, placed between a body header and a footer
 * from the factory's wrapper. Separator rows become a centred rule half the row width long. Other
 * rows go through a per-row formatter, and each one's price with tax times its quantity is summed
 * and passed to the wrapper footer.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;
import si.valrinia.POS_local.order_formatting_serialization.formatting.IPostavkaFormatter;
import si.valrinia.POS_local.order_formatting_serialization.formatting.IWrapperFormatter;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public  class SpecificationFormatter{
	int row_width;
	RowFormatter rf;
	FormatterFactory factory;
	boolean davcniZavezanec;

	public SpecificationFormatter(int row_width, boolean davcniZavezanec, FormatterFactory factory) {
		this.row_width = row_width;
		this.rf = new RowFormatter(row_width);
		this.factory = factory;
		this.davcniZavezanec = davcniZavezanec;
	}

	public List<String> Format(OrderViewModel order) throws Exception {
		IWrapperFormatter wrapper = factory.GetBodyWrapper(rf, davcniZavezanec);

		List<String> single_postavke = wrapper.Header(new ArrayList<>());
		double gross_sum_zDDV = 0;

		boolean previousRowWasRow = false;
		for(int i = 0, len = order.getOriginalOrderList().size(); i < len; i++){
			Row row = order.getOriginalOrderList().get(i);

			if (OrderLines.isSeparator(row)) {
				// With a row width of 32, this is 16 dashes with 8 spaces on each side.
				single_postavke.add(rf.FitStringToNChars(
						RowFormatter.hr(rf.row_length / 2)));
				// Resetting the flag means no blank line is added directly after a separator.
				previousRowWasRow = false;
				continue;
			}

			IPostavkaFormatter postavkaFormatter =
					factory.GetPostavkaFormatter(row, order.getOriginalHeaderRow(), davcniZavezanec)
							.SetRowFormatter(rf);

			gross_sum_zDDV += postavkaFormatter.GetPostavka().cenaZDDV * postavkaFormatter.GetPostavka().kol;

			// A blank line goes between two consecutive item rows only when the later row's
			// formatter asks for spacing.
			if(previousRowWasRow && postavkaFormatter.spacedFromPrevious()){
				single_postavke.add("");
			}

			previousRowWasRow = true;
			single_postavke.addAll(postavkaFormatter.Format());
		}

		return wrapper.Footer(single_postavke, order, gross_sum_zDDV);
	}
}
