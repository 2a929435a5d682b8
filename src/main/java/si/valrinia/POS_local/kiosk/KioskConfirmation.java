package si.valrinia.POS_local.kiosk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.SpecificationFormatter;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;

/**
 * The printed order confirmation the guest takes along: the order number, the time, the
 * ordered items and how the order is paid. It is not a receipt.
 */
final class KioskConfirmation
{
	private KioskConfirmation() {}

	/**
	 * @param cardhanded true when the guest already paid with a card and waits for pickup,
	 *                   false when the order is to be paid at the cash desk.
	 * @param kitchen    false when the order was not sent to the kitchen.
	 */
	static ArrayList<String> forOrder(int stevilka, OrderViewModel orderModel,
									  boolean cardhanded, boolean kitchen) throws Exception
	{
		ArrayList<String> lines= new ArrayList<>();
		lines.add("{C{C{NAROČILO}C}C}");
		lines.add("");
		lines.add("{!{!{Številka: " + stevilka + "}!}!}");
		lines.add("");
		lines.add(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date()));
		lines.add("");

		// The ordered items.
		lines.addAll(new SpecificationFormatter(ROW_WIDTH, false, new FormatterFactory(false, false))
				.Format(orderModel));

		lines.add("");
		if (cardhanded)
		{
			lines.add("{C{C{Plačano s kartico}C}C}");
			lines.add("{C{C{Počakajte na prevzem.}C}C}");
		}
		else
		{
			lines.add("{C{C{Plačilo na blagajni}C}C}");
			lines.add("{C{C{Povejte številko " + stevilka + "}C}C}");
		}

		if (!kitchen)
		{
			lines.add("");
			lines.add("{C{C{NAROČILO NI BILO POSLANO}C}C}");
			lines.add("{C{C{Pokažite račun osebju.}C}C}");
		}

		lines.add("");
		lines.add("{C{C{To ni račun.}C}C}");
		return lines;
	}

	/** Characters per printed line. */
	private static final int ROW_WIDTH= 32;
}
