package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/**
 * The return trip: when a table is billed here, a close request is queued and uploaded to
 * Valrinia through the data accessor. Without a connection the requests wait in the queue.
 * <p>
 * A billed table is held as "closing" until Valrinia has taken its request (the uploaded
 * file is gone from the folder) and the table no longer appears in the read state.
 */
public final class MizaClosing {

    /** Folder where close requests are uploaded. */
    public static final String FOLDER = "Mize_zapiranje";

    private MizaClosing() {
    }

    /** Guards the stored queue, closing tables and waiting files. */
    private static final Object LOCK = new Object();

    /**
     * All closing data lives in one persistent store under four keys. QUEUE holds requests not yet
     * uploaded, as JSON. TABLES holds the closing tables, FILES the awaited file per table, and
     * DONE the closing tables whose request was taken.
     */
    private static final String FILE = ValriniaSyncSettings.PREFIX + "_CLOSING";
    private static final String QUEUE = "QUEUE";
    private static final String TABLES = "TABLES";
    private static final String FILES = "FILES";
    private static final String DONE = "DONE";

    /**
     * The table was billed here. Queues a close request and starts an upload.
     * <p>
     * Does nothing when:
     * <ul>
     *   <li>sync is not enabled;</li>
     *   <li>nothing on the table has been sent.</li>
     * </ul>
     * Never throws.
     */
    public static void billed(ITableCursor table, OrderViewModel order) {
        try {
            // A table with nothing sent is not reported.
            if (table == null
                    || !ValriniaSyncSettings.isEnabled()
                    || !SentLines.anySent(table)) {
                return;
            }
            int tableNumber = table.getTableIndex();

            FursFiscalData fiscal = GPersistentFursData.GetOrNull();
            MizaCloseRequest close = MizaCloseRequest.of(
                    tableNumber,
                    fiscal != null ? fiscal.getElectronicDeviceId() : "",
                    fiscal != null ? fiscal.getTaxnum() : "",
                    invoiceOf(order),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                    ValriniaSyncSettings.lastReadAt(),
                    // copy of the cursor's order list
                    new ArrayList<>(table.getOrderList()));

            // Queue, closing set, awaited file and done mark change together under LOCK, so
            // carriedOut and releaseClosed see them in step.
            synchronized (LOCK) {
                List<MizaCloseRequest> queue = queue();
                queue.add(close);
                saveQueue(queue);

                // hold the table as closing
                Set<Integer> closing = closingTables();
                closing.add(tableNumber);
                GPersistentString.Set(FILE, TABLES, ValriniaSyncSettings.formatTables(closing));

                // remember which file to wait for
                Map<Integer, String> files = waitingFiles();
                // Billing the same table again replaces the awaited file. Only the newest request
                // then decides when the table counts as taken.
                files.put(tableNumber, fileName(close));
                saveWaiting(files);

                // a new request is not yet taken
                Set<Integer> done = doneTables();
                // Otherwise a done mark from an earlier billing would let releaseClosed free the
                // table before Valrinia took this request.
                done.remove(tableNumber);
                GPersistentString.Set(FILE, DONE, ValriniaSyncSettings.formatTables(done));
            }
            Log.i(ValriniaSync.TAG, "miza " + tableNumber + ": billed here, close request queued");
            // upload off the caller's thread
            new Thread(MizaClosing::upload, "MizaClosing").start();
        } catch (Throwable t) {
            // Throwable is caught so billing never fails because of the sync.
            Log.w(ValriniaSync.TAG, "close request not queued", t);
        }
    }

    /**
     * Whether the table was billed here and is not yet released.
     */
    public static boolean isClosing(int tableNumber) {
        return closingTables().contains(tableNumber);
    }

    /** Tables billed here and not yet released. */
    public static Set<Integer> closingTables() {
        return ValriniaSyncSettings.parseTables(GPersistentString.Get(FILE, TABLES));
    }

    /**
     * Releases closing tables whose request was taken and which are no longer among the
     * open tables of the read state.
     */
    public static void releaseClosed(Set<Integer> openTables) {
        synchronized (LOCK) {
            Set<Integer> closing = closingTables();
            if (closing.isEmpty()) {
                return;
            }
            Set<Integer> done = doneTables();
            Set<Integer> kept = release(closing, done, openTables);
            for (Integer table : closing) {
                if (!kept.contains(table)) {
                    Log.i(ValriniaSync.TAG, "miza " + table + ": closed in Valrinia");
                }
            }
            GPersistentString.Set(FILE, TABLES, ValriniaSyncSettings.formatTables(kept));
            // done is saved as release trimmed it, so a released table leaves no done mark behind.
            GPersistentString.Set(FILE, DONE, ValriniaSyncSettings.formatTables(done));
        }
    }

    /**
     * Returns the closing tables that are kept: still open in the state, or not yet taken.
     * {@code done} is trimmed to the kept tables.
     */
    static Set<Integer> release(Set<Integer> closing, Set<Integer> done,
                                     Set<Integer> tablesInMirror) {
        // Example: closing {3, 5, 7}, done {3, 5}, open {5}. 3 is released, 5 is kept as still
        // open, 7 is kept as not taken, and done becomes {5}. A null open set counts as no table
        // open. done is changed in place, so it must be mutable.
        Set<Integer> kept = new TreeSet<>();
        for (Integer table : closing) {
            boolean open = tablesInMirror != null && tablesInMirror.contains(table);
            if (open || !done.contains(table)) {
                kept.add(table);
            }
        }
        done.retainAll(kept);
        return kept;
    }

    /**
     * Marks requests as taken whose uploaded file is no longer in the folder.
     */
    public static void carriedOut() {
        try {
            // With no closing table there is nothing to decide, and the folder is not listed at
            // all.
            if (closingTables().isEmpty()) {
                return;
            }
            IDataAccessor accessor = DataAccessorSingleton.getInstance();
            if (accessor == null) {
                return;
            }

            // only list the folder when a file is awaited
            Set<String> present = null;
            synchronized (LOCK) {
                if (!waitingFiles().isEmpty()) {
                    // A null result from Search counts as an empty folder. present stays null when
                    // no file is awaited, and then no table is marked taken by absence.
                    present = new HashSet<>(names(accessor.Search(FOLDER, ".json")));
                }
            }

            synchronized (LOCK) {
                Map<Integer, String> files = waitingFiles();
                Set<Integer> done = doneTables();
                boolean changed = false;
                // A request still in the queue has not reached the folder yet.
                Set<String> queued = new HashSet<>();
                for (MizaCloseRequest request : queue()) {
                    queued.add(fileName(request));
                }

                Iterator<Integer> tables = closingTables().iterator();
                while (tables.hasNext()) {
                    Integer table = tables.next();
                    String file = files.get(table);
                    if (file == null) {
                        // no file awaited: counts as taken
                        changed |= done.add(table);
                    } else if (present != null && !present.contains(file) && !queued.contains(file)) {
                        files.remove(table);
                        done.add(table);
                        Log.i(ValriniaSync.TAG, "miza " + table + ": close request taken");
                        changed = true;
                    }
                }
                // The store is written only when something changed, not on every call.
                if (changed) {
                    saveWaiting(files);
                    GPersistentString.Set(FILE, DONE, ValriniaSyncSettings.formatTables(done));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a listing that cannot be made, only defers the check to the
            // next call.
            Log.d(ValriniaSync.TAG, "close requests not checked: " + e.getMessage());
        }
    }

    /** Closing tables whose request was taken. */
    private static Set<Integer> doneTables() {
        return ValriniaSyncSettings.parseTables(GPersistentString.Get(FILE, DONE));
    }

    private static List<String> names(List<String> files) {
        return files == null ? new ArrayList<>() : files;
    }

    // Awaited file per table, stored as "table=file" pairs.
    private static Map<Integer, String> waitingFiles() {
        Map<Integer, String> files = new TreeMap<>();
        String stored = GPersistentString.Get(FILE, FILES);
        if (stored == null) {
            return files;
        }
        for (String part : stored.split(",")) {
            int assignment = part.indexOf('=');
            if (assignment <= 0) {
                continue;
            }
            try {
                int table = Integer.parseInt(part.substring(0, assignment).trim());
                files.put(table, part.substring(assignment + 1).trim());
            } catch (NumberFormatException ignored) {
                // a crooked entry should not throw the whole list away
            }
        }
        return files;
    }

    private static void saveWaiting(Map<Integer, String> files) {
        StringBuilder stored = new StringBuilder();
        for (Map.Entry<Integer, String> entry : files.entrySet()) {
            // Empty file names are not written. carriedOut then finds no awaited file and counts
            // the table as taken.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if (stored.length() > 0) {
                stored.append(',');
            }
            stored.append(entry.getKey()).append('=').append(entry.getValue());
        }
        GPersistentString.Set(FILE, FILES, stored.toString());
    }

    /**
     * Uploads the queued requests in order. Stops at the first failure and keeps the rest
     * for the next try.
     */
    public static void upload() {
        synchronized (LOCK) {
            List<MizaCloseRequest> queue = queue();
            if (queue.isEmpty()) {
                return;
            }
            IDataAccessor accessor = DataAccessorSingleton.getInstance();
            if (accessor == null) { // keep the queue intact
                return;
            }

            // The loop runs over the stored list and removes from a copy, so removing does not
            // disturb the iteration.
            List<MizaCloseRequest> remaining = new ArrayList<>(queue);
            for (MizaCloseRequest request : queue) {
                try {
                    // Overwrite makes a repeated upload of the same request harmless, since its
                    // name depends only on its own fields.
                    accessor.UploadWithOverwrite(
                            "/" + FOLDER + "/" + fileName(request),
                            GsonProvider.get().toJson(request));
                    remaining.remove(request);
                    Log.i(ValriniaSync.TAG, "miza " + request.tableNumber + ": close request uploaded");
                } catch (Exception e) {
                    Log.d(ValriniaSync.TAG, "close request not uploaded yet: " + e.getMessage());
                    // Stopping here keeps the order: a later request is never uploaded before an
                    // earlier one.
                    break;
                }
            }
            // Saved after a failure too, so requests already uploaded are not sent again.
            saveQueue(remaining);
        }
    }

    /**
     * File name of a request: issue time, table number and the start of the id, since two
     * tables can be closed within the same second.
     */
    static String fileName(MizaCloseRequest request) {
        StringBuilder fileName = new StringBuilder();
        // Example: issuedAt "YYYY-MM-DD hh:mm:ss", table 12 and id "abcdef12-..." give
        // "YYYYMMDD-hhmmss-Miza_12-abcdef12.json".
        fileName.append(request.issuedAt
                .replace(":", "")
                .replace("-", "")
                .replace(" ", "-"));
        fileName.append("-");
        fileName.append("Miza_").append(request.tableNumber).append("-");
        fileName.append(
                request.id.length() > 8 ? request.id.substring(0, 8) : request.id);
        fileName.append(".json");
        return fileName.toString();
    }

    // FURS receipt identification: BusinessPremiseId-ElectronicDeviceId-InvoiceNumber.
    private static String invoiceOf(OrderViewModel order) {
        if (order == null) {
            return "";
        }
        // Missing parts stay empty between the dashes, e.g. "P1--17" when no device id is set.
        return nullToEmpty(order.getBusinessPremiseId())
                + "-" + nullToEmpty(order.getElectronicDeviceId())
                + "-" + nullToEmpty(order.getInvoiceNumber());
    }

    private static List<MizaCloseRequest> queue() {
        String json = GPersistentString.Get(FILE, QUEUE);
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<MizaCloseRequest> queue = GsonProvider.get().fromJson(
                    json, new TypeToken<List<MizaCloseRequest>>() {
                    }.getType());
            return queue == null ? new ArrayList<>() : queue;
        } catch (Exception e) {
            // a damaged queue is dropped
            Log.w(ValriniaSync.TAG, "close queue unreadable, dropped", e);
            return new ArrayList<>();
        }
    }

    private static void saveQueue(List<MizaCloseRequest> queue) {
        GPersistentString.Set(FILE, QUEUE,
                queue == null || queue.isEmpty() ? "" : GsonProvider.get().toJson(queue));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
