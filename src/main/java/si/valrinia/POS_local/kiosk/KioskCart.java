package si.valrinia.POS_local.kiosk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillCatalogue;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.seznam.SeznamLine;

/**
 * The guest's ticket for the duration of one self-order.
 *
 * <p>The cart <b>is</b> the {@link ITableCursor} of the kiosk's table; its lines are read with
 * {@link SeznamLine#read}.
 */
public final class KioskCart
{
	static final int TABLE= 0;

	private static ITableCursor cursor;

	/** The cursor of the kiosk's table, opened on first use. */
	static synchronized ITableCursor cursor() throws Exception
	{
		if (cursor == null)
		{
			GPersistentCurrentTable.Set(TABLE);
			cursor= GGlobals.tableCursorFactoryCreate(TABLE);
		}
		return cursor;
	}

	static void add(String plu) throws Exception
	{
		TillOrder.add(cursor(), plu);
	}

	static void setQuantity(String code, int count) throws Exception
	{
		TillOrder.setQuantity(cursor(), TillCatalogue.sifraOf(code), BigDecimal.valueOf(Math.max(0, count)));
	}

	static int quantityOf(String code)
	{
		try
		{
			return TillOrder.quantityOf(cursor(), TillCatalogue.sifraOf(code)).intValue();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** One line of the ticket as the guest sees it. */
	public static final class Item
	{
		public final String code;
		public final String name;
		public final int quantity;
		public final BigDecimal total;

		Item(String code, String name, int quantity, BigDecimal total)
		{
			this.code= code;
			this.name= name;
			this.quantity= quantity;
			this.total= total;
		}
	}

	static List<Item> items()
	{
		// Lines with the same code are combined into one item.
		Map<String, Item> merged= new LinkedHashMap<>();
		for (SeznamLine line : lines())
		{
			if (line.separation || !line.readable) continue;

			Item existing= merged.get(line.code);
			int quantity= line.quantity.intValue() + (existing == null ? 0 : existing.quantity);
			BigDecimal line_total= line.discountedTotal().add(existing == null ? BigDecimal.ZERO : existing.total);

			merged.put(line.code, new Item(line.code, line.name, quantity, line_total));
		}
		return new ArrayList<>(merged.values());
	}

	static Set<String> categories()
	{
		Set<String> names= new LinkedHashSet<>();
		for (SeznamLine line : lines())
			if (!line.separation && !line.category.isEmpty())
				names.add(line.category);
		return names;
	}

	static int unitCount()
	{
		try
		{
			return TillOrder.totalQuantity(cursor()).intValue();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	static BigDecimal total()
	{
		try
		{
			return cursor().getSumOfArticlesOnOrderList();
		}
		catch (Exception e)
		{
			return BigDecimal.ZERO;
		}
	}

	static boolean isEmpty()
	{
		return unitCount() == 0;
	}

	private static boolean upsellOffered;

	/** Whether the upsell was already offered for this cart. */
	static boolean wasUpsellOffered()
	{
		return upsellOffered;
	}

	static void markUpsellOffered()
	{
		upsellOffered= true;
	}

	/** Empty the ticket for a new guest. */
	static synchronized void clear()
	{
		upsellOffered= false;
		try
		{
			ITableCursor t= cursor();
			t.clearOrderList();
			t.flush();
		}
		catch (Exception ignored) { }
	}

	/** Drop the in-memory cursor so the next {@link #cursor()} opens the table anew. */
	static synchronized void forget()
	{
		cursor= null;
		upsellOffered= false;
	}

	/** The ticket's lines; empty when they cannot be read. */
	private static List<SeznamLine> lines()
	{
		try
		{
			return SeznamLine.read(cursor());
		}
		catch (Exception e)
		{
			return new ArrayList<>();
		}
	}

	private KioskCart() {}
}
