/*
 * Brings bundle-offer free pieces on an order into line with its paid quantities. rebalanceNow
 * turns each order row into a BundlePlan.Line, asks BundlePlan.freeTargets how many pieces of each
 * article should be free, and passes each article and its target to settle. settle edits the
 * cursor's order list directly, moving pieces between paid lines and one full-discount free line
 * so that the article's total quantity stays the same. Row positions are looked up again with
 * LinePricer.indexOf after each edit, because removals and inserts shift them.
 */
package si.valrinia.POS_local.pricing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Keeps free pieces on the bill in line with the quantities on it.
 * <p>
 * Free pieces of an article are kept on one separate line with a full discount.
 */
public final class BundlePricer {

	/**
	 * Discount percentage written on the free line.
	 */
	private static final String FREE_DISCOUNT = "100";

	private BundlePricer() {}

	/** Recomputes the free lines of the bill from its current quantities. */
	public static void rebalance(final ITableCursor cursor) {
		if (cursor == null) return;
		// The whole recomputation runs as one callback handed to SentLines.change.
		SentLines.change(cursor, () -> rebalanceNow(cursor));
	}

	private static void rebalanceNow(final ITableCursor cursor) {
		// Any exception ends the pass without a report, and edits settle already made for earlier
		// articles remain.
		try {
			final List<PriceList> lists = PriceLists.applying();
			// Returns early and leaves the order untouched when no enabled list carries an offer.
			if (!anyBundle(lists)) return;

			final List<Row> orderList = cursor.getOrderList();
			final Row header = cursor.getHeaderRow();
			if (orderList == null || header == null) return;

			final List<BundlePlan.Line> lines = new ArrayList<>();
			for (int i = 0; i < orderList.size(); ++i) {
				final Row row = orderList.get(i);
				// Separation rows stay out of the plan, and settle skips them in the same way.
				if (isSeparation(row)) continue;
				final String code = LinePricer.code(row, header);
				final Long catalogue = catalogueOf(row, code);
				// The free flag and the price feed the ordering in freeTargets, which gives free
				// pieces to the cheapest articles first.
				lines.add(new BundlePlan.Line(code,
						wholeQuantity(cursor, i),
						LinePricing.isBundleFree(row.pricing),
						isManual(row),
						// Articles without a known price are given away last.
						catalogue == null ? Long.MAX_VALUE : catalogue));
			}

			final String partner = LinePricer.partnerCode(cursor);
			final PriceMoment now = PriceMoment.now();
			// Filled as a side effect while freeTargets asks for offers, so settle later gets the
			// offer each article was planned under; articles with no offer get null.
			final Map<String, BundlePlan.Match> matches = new HashMap<>();
			for (Map.Entry<String, Integer> entry : BundlePlan.freeTargets(lines,
					new BundlePlan.Rules() {
						@Override
						public BundlePlan.Match ruleFor(final String articleCode) {
							final BundlePlan.Match m = BundlePlan.ruleFor(lists, partner,
									articleCode, LinePricer.categoriesOf(articleCode), now);
							if (m != null) matches.put(articleCode, m);
							return m;
						}
					}).entrySet()) {
				settle(cursor, entry.getKey(), entry.getValue(),
						matches.get(entry.getKey()), partner);
			}
		} catch (final Exception ignored) { }
	}

	/**
	 * Moves the article's pieces so that exactly target pieces sit on one free line and the rest
	 * on paid lines; manual lines are not touched, and a non-whole quantity aborts before any
	 * edit.
	 */
	private static void settle(final ITableCursor cursor, final String code,
			final int target, final BundlePlan.Match match, final String partner) {
		final List<Row> plac = new ArrayList<>();
		final List<Row> darilo = new ArrayList<>();
		final Row header = cursor.getHeaderRow();
		final List<Row> orderList = cursor.getOrderList();

		int darilK = 0;
		int vsi = 0;
		for (int i = 0; i < orderList.size(); ++i) {
			final Row row = orderList.get(i);
			if (isSeparation(row) || isManual(row)) continue;
			if (!code.equals(LinePricer.code(row, header))) continue;
			final Integer q = wholeQuantity(cursor, i);
			if (q == null) return;
			vsi += q;
			if (LinePricing.isBundleFree(row.pricing)) {
				darilo.add(row);
				darilK += q;
			} else {
				plac.add(row);
			}
		}

		// Already settled: target 2 with one free line of 2 needs nothing, while two free lines of
		// 1 go on to be merged.
		if (darilK == target && darilo.size() == (target == 0 ? 0 : 1)) return;

		// The last paid line serves as the template, or the first free line when there are no paid
		// lines.
		final Row predloga = !plac.isEmpty() ? plac.get(plac.size() - 1) : darilo.get(0);
		final Long catalogue = catalogueOf(predloga, code);
		if (catalogue == null) return;

		// Copied before any edit, because the template row itself can be removed below once all
		// its pieces are taken.
		final Row templateCopy = predloga.deepCopy();
		// Paid pieces should be vsi - target and are now vsi - darilK; with 6 pieces, 1 free and
		// target 2, paid must drop from 5 to 4, so one piece comes off the paid lines.
		if (vsi - target < vsi - darilK) {
			// Too many paid pieces: take them off the paid lines, last line first.
			int preostalo = vsi - darilK - (vsi - target);
			// A paid line that loses all its pieces is removed rather than set to zero.
			for (int i = plac.size() - 1; i >= 0 && preostalo > 0; --i) {
				final Row r = plac.get(i);
				final int at = LinePricer.indexOf(cursor.getOrderList(), r);
				final int q = wholeQuantity(cursor, at);
				final int pob = Math.min(q, preostalo);
				if (pob == q) cursor.removeArticleFromOrderList(at);
				else cursor.setAmount(at, String.valueOf(q - pob));
				preostalo -= pob;
			}
		} else if (vsi - target > vsi - darilK) {
			// Free pieces above the target go back to paid: with 3 free and target 1, the last
			// paid line gains 2, or a new paid line of 2 is inserted before the first free line.
			int manjka = (vsi - target) - (vsi - darilK);
			if (!plac.isEmpty()) {
				final int at = LinePricer.indexOf(cursor.getOrderList(), plac.get(plac.size() - 1));
				cursor.setAmount(at, String.valueOf(wholeQuantity(cursor, at) + manjka));
			} else {
				final Row paidLine = fresh(templateCopy);
				final int at = LinePricer.indexOf(cursor.getOrderList(), darilo.get(0));
				cursor.getOrderList().add(at, paidLine);
				// The new paid line is priced normally for the partner before its amount is set.
				LinePricer.apply(cursor, at, code, catalogue, partner);
				cursor.setComment(at, "");
				cursor.setAmount(at, String.valueOf(manjka));
			}
		}

		// Target 0 removes every free line; their pieces were already moved to paid above, so the
		// total is unchanged.
		if (target == 0) {
			for (final Row r : darilo) {
				cursor.removeArticleFromOrderList(LinePricer.indexOf(cursor.getOrderList(), r));
			}
			return;
		}
		// Extra free lines are dropped, and the first one holds the whole target.
		if (!darilo.isEmpty()) {
			final Row prvo = darilo.get(0);
			for (int i = 1; i < darilo.size(); ++i) {
				cursor.removeArticleFromOrderList(
						LinePricer.indexOf(cursor.getOrderList(), darilo.get(i)));
			}
			cursor.setAmount(LinePricer.indexOf(cursor.getOrderList(), prvo),
					String.valueOf(target));
			return;
		}

		final Row darilna = fresh(templateCopy);
		// The new free line goes right after the article's last non-free line, or at the end of
		// the order when there is none.
		final int za = lastIndexOf(cursor, code, header);
		final int at = za < 0 ? cursor.getOrderList().size() : za + 1;
		cursor.getOrderList().add(at, darilna);
		// Priced at the catalogue price with a full discount, carrying the offer it was granted
		// under.
		cursor.applyPricing(at, LinePricer.format(catalogue), FREE_DISCOUNT,
				LinePricing.bundleFree(catalogue, match));
		cursor.setComment(at, "");
		cursor.setAmount(at, String.valueOf(target));
	}

	/** A copy of the row without its pricing. */
	private static Row fresh(final Row row) {
		final Row fresh = row.deepCopy();
		fresh.pricing = null;
		return fresh;
	}

	/** Index of the last paid line of the article, or -1. */
	private static int lastIndexOf(final ITableCursor cursor, final String code, final Row header) {
		final List<Row> orderList = cursor.getOrderList();
		for (int i = orderList.size() - 1; i >= 0; --i) {
			final Row r = orderList.get(i);
			if (isSeparation(r) || LinePricing.isBundleFree(r.pricing)) continue;
			if (code.equals(LinePricer.code(r, header))) return i;
		}
		return -1;
	}

	/** Does any enabled list have an offer? Without one nothing else is computed. */
	private static boolean anyBundle(final List<PriceList> lists) {
		if (lists == null) return false;
		for (final PriceList pl : lists) {
			if (pl != null && pl.enabled && !pl.bundles().isEmpty()) return true;
		}
		return false;
	}

	/** The catalogue price of an article: the one stored on the line, else the current one. */
	private static Long catalogueOf(final Row row, final String code) {
		if (row.pricing != null && row.pricing.catalogueCents != null)
			return row.pricing.catalogueCents;
		return LinePricer.catalogueNow(code);
	}

	private static boolean isManual(final Row row) {
		return row.pricing != null && row.pricing.isManual();
	}

	private static boolean isSeparation(final Row row) {
		// A missing row or one with no columns is treated like a separation row and skipped.
		return row == null || row.columns == null || row.columns.isEmpty()
				|| "SEPARATION".equals(row.columns.get(0).getValue());
	}

	/** The quantity of the line as a positive whole number, or {@code null}. */
	private static Integer wholeQuantity(final ITableCursor cursor, final int row) {
		try {
			// Accepts a decimal comma: "2,0" gives 2, while "1,5", "0", negative values and text
			// give null; values beyond the int range also end in null through intValueExact.
			final BigDecimal q = new BigDecimal(
					cursor.getAmount(row).trim().replace(',', '.'));
			if (q.signum() > 0 && q.stripTrailingZeros().scale() <= 0) return q.intValueExact();
		} catch (final Exception ignored) { }
		return null;
	}
}
