package si.valrinia.POS_local.kiosk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The "with ... also" rule of the kiosk: after one of the trigger articles, the suggested
 * articles may be offered. A rule without triggers or suggestions is never enabled.
 */
public final class KioskUpsellRule
{
	public final boolean enabled;
	public final Set<String> triggers;
	public final Set<String> suggests;
	
	public KioskUpsellRule(boolean enabled, Collection<String> triggers, Collection<String> suggests)
	{
		this.triggers = Collections.unmodifiableSet(new LinkedHashSet<>(triggers));
		this.suggests = Collections.unmodifiableSet(new LinkedHashSet<>(suggests));
		// enabled is forced off when either set is empty after duplicates are removed, so callers
		// only need to check enabled.
		this.enabled = enabled && !this.triggers.isEmpty() && !this.suggests.isEmpty();
	}
	
	/**
	 * The suggestions that may be shown after article trigger was added, leaving out those
	 * already in the basket; an empty list when nothing is to be offered.
	 */
	public List<String> suggestionsAfter(String trigger, Collection<String> inBasket, boolean usedToday)
	{
		List<String> offer  = new ArrayList<>();
		
		// Any of these conditions gives the empty list. A null trigger returns here, before
		// contains is called.
		if (!enabled || usedToday || trigger == null || !triggers.contains(trigger))
		{
			return offer;
		}
		
		for (String suggestion : suggests)
		{
			// The trigger is never offered, even when it is also listed as a suggestion. The offer
			// keeps the order the suggestions were given to the constructor.
			if (!inBasket.contains(suggestion) && !suggestion.equals(trigger))
			{
				offer.add(suggestion);
			}
		}
		
		return offer;
	}
	
	/**
	 * The settings store an article list as one article per line; blank lines, surrounding
	 * spaces and duplicates are dropped.
	 */
	public static List<String> split(String value)
	{
		List<String> articles   = new ArrayList<>();
		
		if (value == null)
		{
			return articles;
		}
		
		// Example: "a\n  b \n\na" gives [a, b]. A "\r" left before each "\n" is removed by trim.
		for (String line : value.split("\n"))
		{
			String name = line.trim();
			
			if (!name.isEmpty() && !articles.contains(name))
			{
				articles.add(name);
			}
		}
		
		return articles;
	}
	
	/**
	 * There is no trailing newline, and an empty collection gives "". Passing the result to split
	 * returns the same list when it has no blank or duplicate names.
	 */
	public static String join(Collection<String> articles)
	{
		StringBuilder value = new StringBuilder();
		
		for (String article : articles)
		{
			if (value.length() > 0)
			{
				value.append('\n');
			}
			
			value.append(article);
		}
		
		return value.toString();
	}
}
