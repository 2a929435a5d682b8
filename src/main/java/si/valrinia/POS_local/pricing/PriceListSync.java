package si.valrinia.POS_local.pricing;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;

/**
 * Keeps the price lists in one shared file on the server. The file replaces the local copy only
 * when it parses, so a damaged file cannot erase a working set of lists.
 */
public final class PriceListSync {

  /** Name of the shared price-list file on the server. */
  public static final String FILE_NAME = "price_lists.json";

  /** Runs uploads one at a time, in the order they were requested. */
  private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor();

  private PriceListSync() {}

  /**
   * Downloads the file and replaces the local set when it parses. Silent by design; skipped when the
   * data is kept on the device.
   */
  public static void importFromServer(IDataAccessor accessor) {
    if (accessor == null) return;
    if (Provisioning.keepsDataOnDevice()) return;
    try {
      String json = download(accessor);
      // An unparsable server file falls through to the upload below and gets overwritten by the
      // local set.
      if (json != null && PriceLists.replaceFrom(json)) return;
      // No usable file on the server: publish the local lists, if there are any.
      if (!PriceLists.all().isEmpty()) {
        // An empty local set is never uploaded, so a device without lists cannot blank the shared
        // file.
        accessor.UploadWithOverwrite(FILE_NAME, PriceLists.serialize(PriceLists.all()));
      }
    } catch (Exception ignored) {
      // A failed sync is never fatal.
    }
  }

  /** The file's content, or null when there is none; a failed search or download throws. */
  static String download(IDataAccessor accessor) throws Exception {
    ArrayList<String> hits = accessor.Search("", "price_lists");
    if (hits == null) return null;
    for (String path : hits) {
      // Matched by suffix; the first non-empty hit wins.
      if (path.endsWith(FILE_NAME)) {
        String json = accessor.DownloadFile(path);
        if (json != null && !json.isEmpty()) return json;
      }
    }
    return null;
  }

  /** Writes the whole set to the shared file on a background thread, ignoring failures. */
  static void uploadBestEffort(final String json) {
    if (json == null) return;
    if (Provisioning.keepsDataOnDevice()) return;
    // Runs off the caller's thread so saving never waits on the network; the JSON is fixed when
    // the call is made.
    UPLOADER.execute(
            new Runnable() {
              @Override
              public void run() {
                try {
                  IDataAccessor accessor = DataAccessorSingleton.getInstance();
                  if (accessor != null) {
                    accessor.UploadWithOverwrite(FILE_NAME, json);
                  }
                } catch (Exception ignored) {
                }
              }
            });
  }
}
