/*
 * Builds the invoice as tagged text lines in three blocks: header, item specification and footer,
 * all from a FormatterFactory created with true. The header and footer formatters get persisted
 * maps loaded in the constructor, together with the fiscal data. The fiscal data also decides
 * whether items are formatted for a tax payer.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Creates a tag delimited {@code ArrayList<String>} representation of the invoice
 * for printing: header, {@link SpecificationFormatter} body and footer.
 */
public class RacunFormatter{

	FursFiscalData fursFiscalData;
	FormatterFactory factory;
	Map<String,String> headerMap;
	Map<String,String> footerMap;
	int row_width;

	public RacunFormatter(FursFiscalData fursFiscalData, int row_width){
		this.fursFiscalData = fursFiscalData;
		this.factory = new FormatterFactory(true);
		this.headerMap = PersistentMap.Get("persistInvoiceHeaderContent");
		this.footerMap = PersistentMap.Get("persistInvoiceFooterContent");
		this.row_width = row_width;
	}

	public ArrayList<String> Format(OrderViewModel order) throws Exception {
		// The OrderList is built from the order's list and header row but not kept, so any effect
		// it has comes from its constructor.
		new OrderList(order.getOriginalOrderList(), order.getOriginalHeaderRow());
		Row partner = order.getOriginalPartner() == null
				? null : order.getOriginalPartner().getRow();

		ArrayList<String> content = new ArrayList<>();

		content.addAll(factory.GetHeaderFormatter(headerMap, fursFiscalData)
				.Format(order, partner, row_width));

		content.addAll(
				new SpecificationFormatter(row_width, fursFiscalData.isDavcniZavezanec(), factory)
						.Format(order));

		// isDelivery=true only when it's a delivery note (Dobavnica)
		content.addAll(
				factory.GetFooterFormatter(
										order.getPaymentMethod().equals("Dobavnica"),
										fursFiscalData
								)
						.Format(order, row_width));

		return content;
	}
}
