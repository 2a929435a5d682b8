package si.valrinia.POS_local.pricing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.data.sqlite.PriceListStore;

/**
 * The SQLite-backed set of price lists: read and written whole, cached in memory. Access is
 * synchronized because the set is read and saved from different threads.
 */
public final class PriceLists {

  private static List<PriceList> cached;

  private PriceLists() {}

  /**
   * The lists, loaded once and cached. Callers must not mutate the list or its items — use {@link
   * #put} / {@link #delete}, which persist before updating the cache.
   */
  public static synchronized List<PriceList> all() {
    // Returns the cached instance itself, not a copy.
    if (cached == null) cached = store().loadAll();
    return cached;
  }

  /** The lists pricing may use: all of them when the licence allows price lists, otherwise none. */
  public static List<PriceList> applying() {
    // The licence is checked on every call, so a licence change takes effect without reloading.
    if (!Licence.allows(LicensedModule.CENIKI)) return Collections.emptyList();
    return all();
  }

  /** Forces the next {@link #all} to reload from the store. */
  public static synchronized void invalidate() {
    cached = null;
  }

  public static synchronized PriceList find(String id) {
    if (id == null) return null;
    for (PriceList priceList : all()) {
      if (id.equals(priceList.id)) return priceList;
    }
    return null;
  }

  public static synchronized PriceList ofPartner(String partnerCode) {
    return PriceResolver.listOf(all(), partnerCode);
  }

  /** A fresh list with a generated id, not yet saved. */
  public static PriceList create(String name) {
    return new PriceList(UUID.randomUUID().toString(), name);
  }

  /** Saves the whole set and republishes it to the shared file. */
  public static synchronized void save(List<PriceList> lists) {
    store().replaceAll(lists);
    // Reloaded from the store so the cache and the upload reflect what was actually persisted.
    cached = null;
    PriceListSync.uploadBestEffort(serialize(all()));
  }

  /**
   * Adds or replaces one list and makes the partner mapping unique: the partners of this list are
   * removed from every other list.
   */
  public static synchronized void put(PriceList priceList) {
    List<PriceList> next = new ArrayList<>();
    boolean replaced = false;
    for (PriceList existing : all()) {
      // Ids are assumed non-null; parse drops entries that have none.
      if (existing.id.equals(priceList.id)) {
        next.add(priceList);
        replaced = true;
      } else {
        // Edits the cached lists in place before saving. Because listOf takes the first match,
        // keeping partners unique is what decides which list a partner gets.
        existing.partnerCodes().removeAll(priceList.partnerCodes());
        next.add(existing);
      }
    }
    if (!replaced) next.add(priceList);
    save(next);
  }

  public static synchronized void delete(String id) {
    List<PriceList> next = new ArrayList<>();
    for (PriceList priceList : all()) {
      if (!priceList.id.equals(id)) next.add(priceList);
    }
    save(next);
  }

  /**
   * Adopts a set that arrived over sync, without uploading it again.
   *
   * @return false when the content does not parse
   */
  public static synchronized boolean replaceFrom(String json) {
    List<PriceList> parsed = parse(json);
    if (parsed == null) return false;
    // No upload here, so a set that arrived over sync is not sent back.
    store().replaceAll(parsed);
    cached = null;
    return true;
  }

  public static String serialize(List<PriceList> lists) {
    PriceListFile file = new PriceListFile();
    file.lists = lists;
    return GsonProvider.get().toJson(file);
  }

  /**
   * Parses the shared file. Returns null when it is blank or is not a price-list file, so callers can
   * tell "the set is empty" from "the file is unusable". Entries without an id are dropped.
   */
  public static List<PriceList> parse(String json) {
    if (json == null || json.trim().isEmpty()) return null;
    try {
      PriceListFile file = GsonProvider.get().fromJson(json, PriceListFile.class);
      // "{}" is unusable and returns null, while {"lists":[]} parses to an empty set that replaces
      // every local list.
      if (file == null || file.lists == null) return null;
      List<PriceList> result = new ArrayList<>();
      for (PriceList priceList : file.lists) {
        if (priceList != null && priceList.id != null && !priceList.id.isEmpty()) {
          result.add(priceList);
        }
      }
      return result;
    } catch (Exception e) {
      return null;
    }
  }

  private static PriceListStore store() {
    return PriceListStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
  }

  /** The shared file's own shape. */
  static final class PriceListFile {
    List<PriceList> lists;
    /**
     * Written into every file produced by serialize.
     */
    int schemaVersion = 1;
  }
}
