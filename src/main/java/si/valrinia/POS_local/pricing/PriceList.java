package si.valrinia.POS_local.pricing;

import java.util.ArrayList;
import java.util.List;

/**
 * A named price list: its price rules, its bundle rules, the partners it is assigned to, and the
 * window in which it applies.
 */
public final class PriceList {

  public String id;
  public String name;
  /** Off switch kept separate from deletion. */
  public boolean enabled = true;
  public List<PriceRule> rules = new ArrayList<>();
  public List<BundleRule> bundles = new ArrayList<>();
  /** The partners this list is assigned to. */
  public List<String> partnerCodes = new ArrayList<>();
  /** "" = open on that side. "yyyy-MM-dd", plain string compare. */
  public String validFrom;
  public String validTo;
  /** Bits for ISO weekdays. 0 means every day. */
  public int weekdays;
  /** "" = all day. "HH:mm". May cross midnight when from is greater than to. */
  public String timeFrom;
  public String timeTo;
  /** Applies to every buyer and takes the lowest price among the lists that match. */
  public boolean allBuyers;

  public PriceList() {}

  public PriceList(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public List<PriceRule> rules() {
    // Files read from JSON may carry null lists; they are replaced with empty ones on first
    // access.
    if (rules == null) rules = new ArrayList<>();
    return rules;
  }

  public List<BundleRule> bundles() {
    if (bundles == null) bundles = new ArrayList<>();
    return bundles;
  }

  /**
   * The first matching rule wins; a null target matches a rule whose target is "".
   */
  public BundleRule bundleFor(String scope, String target) {
    String key = target == null ? "" : target;
    for (BundleRule rule : bundles()) {
      if (scope.equals(rule.scope) && key.equals(rule.target())) return rule;
    }
    return null;
  }

  public List<String> partnerCodes() {
    if (partnerCodes == null) partnerCodes = new ArrayList<>();
    return partnerCodes;
  }

  public String validFrom() {
    return validFrom == null ? "" : validFrom;
  }

  public String validTo() {
    return validTo == null ? "" : validTo;
  }

  public String timeFrom() {
    return timeFrom == null ? "" : timeFrom;
  }

  public String timeTo() {
    return timeTo == null ? "" : timeTo;
  }

  public boolean hasWeekday(int isoWeekday) {
    return weekdays == 0 || (weekdays & weekdayBit(isoWeekday)) != 0;
  }

  /**
   * Whether the list is open at this moment: enabled, inside the date and weekday window, and
   * inside the hours window.
   */
  public boolean appliesAt(PriceMoment moment) {
    if (!enabled) return false;
    if (!validFrom().isEmpty() && moment.date.compareTo(validFrom()) < 0) return false;
    // Both bounds are inclusive. String comparison is correct only for zero-padded yyyy-MM-dd
    // values.
    if (!validTo().isEmpty() && moment.date.compareTo(validTo()) > 0) return false;
    if (!hasWeekday(moment.weekday)) return false;
    return inHours(moment.time);
  }

  private boolean inHours(String time) {
    String from = timeFrom();
    String to = timeTo();
    if (from.isEmpty() && to.isEmpty()) return true;
    if (from.isEmpty()) from = "00:00";
    // "24:00" sorts after every HH:mm time, so an open end runs to midnight.
    if (to.isEmpty()) to = "24:00";
    // Crossing midnight flips the test: at or after from, or before to.
    if (from.compareTo(to) <= 0) return time.compareTo(from) >= 0 && time.compareTo(to) < 0;
    return time.compareTo(from) >= 0 || time.compareTo(to) < 0;
  }

  /** Day-of-week bit for a {@link PriceMoment#weekday}, 1 = Monday. */
  public static int weekdayBit(int isoWeekday) {
    // Monday is bit 1 and Sunday bit 64; Monday to Friday is 31.
    return 1 << (isoWeekday - 1);
  }

  public boolean hasPartner(String partnerCode) {
    // The code is trimmed, but stored codes are compared exactly as they were saved.
    return partnerCode != null && partnerCodes().contains(partnerCode.trim());
  }

  public PriceRule ruleFor(String scope, String target) {
    String key = target == null ? "" : target;
    for (PriceRule rule : rules()) {
      if (scope.equals(rule.scope) && key.equals(rule.target())) return rule;
    }
    return null;
  }
}
