package si.valrinia.POS_local.pricing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The free pieces to give away per article, computed from the bill as it now
 * stands. It does not write anything to the bill; that is {@link BundlePricer}'s job.
 */
public final class BundlePlan {

	/**
	 * One line of the bill, reduced to what decides the free pieces. Manual
	 * lines are ignored; {@code unitCents} decides which articles are given
	 * away first.
	 */
	public static final class Line {
		public final String code;
		public final Integer quantity;
		public final boolean free;
		public final boolean manual;
		public final long unitCents;

		public Line(String code, Integer quantity, boolean free, boolean manual, long unitCents) {
			this.code = code;
			this.quantity = quantity;
			this.free = free;
			this.manual = manual;
			this.unitCents = unitCents;
		}
	}

	/**
	 * Finds the offer in effect for one article. How it is reached is the caller's 
	 * problem; {@link #ruleFor} is a reasonable answer if you have price lists at hand.
	 */
	public interface Rules { Match ruleFor(String articleCode); }

	/** One pricing unit under one offer: the list that grants it, and the offer. */
	public static final class Match {
		public final PriceList list;
		public final BundleRule rule;

		public Match(PriceList list, BundleRule rule) {
			this.list = list;
			this.rule = rule;
		}

		/** Articles with the same list, scope and target share one offer. */
		String key() {
			return list.id + "\n" + rule.scope + "\n" + rule.target();
		}
	}

	private BundlePlan() {}

	/**
	 * {@code articleCode} to the number of pieces to give away.
	 * <p>
	 * Articles with a line of non-whole quantity are skipped. Quantities of all
	 * articles under the same offer are summed, and the free pieces go to the
	 * cheapest articles first.
	 */
	public static Map<String, Integer> freeTargets(final List<Line> lines, final Rules rules) {
		final Map<String, Integer> totaliPoArtiklu = new LinkedHashMap<>();
		final Map<String, Long> cenaPoArtiklu = new HashMap<>();
		final List<String> nonWholeCodes = new ArrayList<>();
		for (final Line l : lines) {
			// Manual lines and lines without a code never count toward an offer.
			if (l.manual || l.code == null || l.code.isEmpty()) continue;
			// One non-whole line excludes the whole article. Its totals are removed after the
			// loop, so lines counted before or after it are dropped too.
			if (l.quantity == null) {
				nonWholeCodes.add(l.code);
				continue;
			}

			final Integer prej = totaliPoArtiklu.get(l.code);
			// Lines that are already free are summed too, so the target is computed from all
			// pieces, paid and free.
			totaliPoArtiklu.put(l.code, (prej == null ? 0 : prej) + l.quantity);

			// The first line sets the price, and any later paid line overrides it. So a paid
			// line's price wins over a free one's, and among paid lines the last wins.
			if (!cenaPoArtiklu.containsKey(l.code) || !l.free) {
				cenaPoArtiklu.put(l.code, l.unitCents);
			}
		}
		for (final String code : nonWholeCodes) {
			totaliPoArtiklu.remove(code);
		}

		final Map<String, Match> matchByKey = new HashMap<>();
		final Map<String, List<String>> clani = new LinkedHashMap<>();
		for (final String code : totaliPoArtiklu.keySet()) {
			final Match m = rules.ruleFor(code);
			if (m == null) continue;
			// Articles with equal keys share one group, and the last Match seen stands for the
			// group.
			matchByKey.put(m.key(), m);
			List<String> ze = clani.get(m.key());
			if (ze == null) {
				ze = new ArrayList<>();
				clani.put(m.key(), ze);
			}
			ze.add(code);
		}

		final Map<String, Integer> rezultat = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> skupina : clani.entrySet()) {
			final List<String> codes = skupina.getValue();
			final BundleRule rule = matchByKey.get(skupina.getKey()).rule;

			int zPravico = 0;
			for (final String c : codes) {
				zPravico += totaliPoArtiklu.get(c);
			}
			// Example with 2 paid and 1 free: 7 pieces make 2 whole sets, so 2 are free.
			int preostanek = rule.freeOf(zPravico);

			final List<String> poCeni = new ArrayList<>(codes);
			// Cheapest first, with ties broken by code so the order does not depend on map order.
			// Every code in the group has a price, because it was put together with its total.
			Collections.sort(poCeni, new Comparator<String>() {
				@Override
				public int compare(final String a, final String b) {
					final int byPrice = Long.compare(cenaPoArtiklu.get(a), cenaPoArtiklu.get(b));
					return byPrice != 0 ? byPrice : a.compareTo(b);
				}
			});

			for (final String c : poCeni) {
				// Every member gets an entry, including 0, so the caller can clear free lines that
				// are no longer due. Example with 2 free: A (1 piece, 100 cents) gets 1, B (5
				// pieces, 200 cents) gets 1.
				final int pak = Math.min(preostanek, totaliPoArtiklu.get(c));
				rezultat.put(c, pak);
				preostanek -= pak;
			}
		}
		// Articles under no offer get 0, so their leftover free lines are cleared too.
		for (final String c : totaliPoArtiklu.keySet()) {
			if (!rezultat.containsKey(c)) rezultat.put(c, 0);
		}
		return rezultat;
	}

	/**
	 * The offer that decides an article, preferring the partner's list over the 
	 * ones that serve everyone.
	 * <p>
	 * Within one list the most specific offer wins: one for the very article, 
	 * then one for its category, then one for everything. Among lists serving
	 * everyone, the more generous offer is taken.
	 */
	public static Match ruleFor(final List<PriceList> seznami, final String partneriKoda,
			final String articleCode, final Collection<String> kategorije,
			final PriceMoment moment) {
		if (seznami == null) return null;

		// A partner list needs no allBuyers flag. Any valid offer in it wins, even a less generous
		// one than a general list has.
		final PriceList partnerjev = PriceResolver.listOf(seznami, partneriKoda);
		if (partnerjev != null && partnerjev.appliesAt(moment)) {
			final BundleRule m = ruleIn(partnerjev, articleCode, kategorije);
			if (m != null) return new Match(partnerjev, m);
		}

		Match najbolj = null;
		for (final PriceList pl : seznami) {
			if (pl == null || !pl.allBuyers || !pl.appliesAt(moment)) continue;
			final BundleRule m = ruleIn(pl, articleCode, kategorije);
			if (m == null) continue;
			// Strictly greater, so on equal generosity the earlier list keeps the article.
			if (najbolj == null || m.generosity() > najbolj.rule.generosity()) {
				najbolj = new Match(pl, m);
			}
		}
		return najbolj;
	}

	/** The most specific valid offer in one list: article, else category, else all. */
	private static BundleRule ruleIn(final PriceList pl, final String articleCode,
			final Collection<String> kategorije) {
		final BundleRule po = valid(pl.bundleFor("article", articleCode));
		if (po != null) return po;

		if (kategorije != null) {
			BundleRule najbolj = null;
			for (final BundleRule k : pl.bundles()) {
				// Among the article's categories the most generous offer wins; on a tie the first
				// one found stays.
				if ("category".equals(k.scope) && k.isValid()
						&& kategorije.contains(k.target())
						&& (najbolj == null || k.generosity() > najbolj.generosity())) {
					najbolj = k;
				}
			}
			if (najbolj != null) return najbolj;
		}

		// An offer for everything is looked up with an empty target.
		return valid(pl.bundleFor("all", ""));
	}

	private static BundleRule valid(final BundleRule r) {
		return r != null && r.isValid() ? r : null;
	}
}
