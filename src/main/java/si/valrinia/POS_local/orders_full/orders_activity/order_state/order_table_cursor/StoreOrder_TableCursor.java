/*
 * Binds an OrderList to one table index and mirrors it in persistent storage as JSON under
 * ORDER_LIST_ plus the index. The constructor loads any stored list; when none is stored, the list
 * is created empty by the first getOrderList or add. Mutating calls go to the OrderList and are
 * then saved after a short delay posted to the main looper, with the storage write done on one
 * background thread. Clear, append, flush and delete write at once. A generation counter shared
 * under saveLock stops a delayed write from overwriting a later direct write.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

//Keeps the order list and partner of the active table index in persistent storage

public class StoreOrder_TableCursor implements ITableCursor {

    /**
     * Edits less than 300 ms apart collapse into one save, since each new edit cancels the pending
     * one.
     */
    private static final long SAVE_DELAY_MS = 300;
    private Runnable pendingSave;
    /**
     * Because delayed saves are posted to the main looper, the snapshot is serialized on the main
     * thread; only the storage write moves to saveExecutor, whose single thread runs writes in the
     * order they were submitted.
     */
    private final Handler saveHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Each direct write bumps the generation, so a background write queued earlier is skipped.
     */
    private final Object saveLock = new Object();
    private long saveGeneration;

    /**
     * A negative index throws. If nothing is stored for the table, activeOrderList stays null
     * until a later call creates it.
     */
    public StoreOrder_TableCursor(int tableIndex) throws Exception {
        if (tableIndex<0) throw new Exception("Table numbers must be at least 0");

        if (activeTableIndex != -1 && activeOrderList != null) {
            saveCurrentOrderListImmediately();
        }
        tryLoadOrderList(tableIndex);
        activeTableIndex = tableIndex;
        tableActivated = true;
    }
    public static final String STORAGE_IDENTIFIER = "ORDER_LIST_";
    OrderList activeOrderList;
    /**
     * Field initializers run before the constructor body, so a new cursor starts with index -1 and
     * no list.
     */
    int activeTableIndex =- 1;
    boolean tableActivated = false;

    @Override
    public void clearOrderList() {
        // Replaces the list with an empty one using the global article header row and writes it at
        // once, cancelling any pending delayed save and making any queued background write skip.
        activeOrderList = new OrderList(new ArrayList<>(), GGlobals.sifrantArtiklovHeaderRow);
        saveCurrentOrderListImmediately();
    }

    @Override
    public OrderList getCurrentOrderList() {
        return activeOrderList;
    }

    @Override
    public int getTableIndex() {
        return activeTableIndex;
    }

    @Override
    public void setPartner(Partner partner) {
        // Partners live under their own key per table, so clearing or deleting the order leaves
        // the stored partner in place.
        String storageIdentifier = "ORDER_LIST_PARTNER" + activeTableIndex;
        GPersistentString.Set(storageIdentifier, GsonProvider.get().toJson(partner));
    }

    @Override
    public Partner getPartner() {
        String storageIdentifier = "ORDER_LIST_PARTNER" + activeTableIndex;
        String json = GPersistentString.Get(storageIdentifier);
        return GsonProvider.get().fromJson(json, Partner.class);
    }
    @Override
    public void flush() {
        // Turns a pending delayed save into an immediate write; nothing is written when no list
        // has been loaded or created.
        if (activeOrderList != null) {
            saveCurrentOrderListImmediately();
        }
    }

    @Override
    public void appendLines(List<Row> rows) {
        // Goes through getOrderList so a missing list is created first; the rows are added as they
        // are, without the padding or merging of addArticleOnOrderList.
        this.getOrderList().addAll(rows);
        saveCurrentOrderListImmediately();
    }

    /**
     * Stores an empty string, which tryLoadOrderList treats as no stored order. Raising the
     * generation under the lock makes a background write that a delayed save has already queued
     * skip.
     */
    @Override
    public void deleteOrder() {
        activeOrderList.deleteOrder();
        String storageIdentifier = STORAGE_IDENTIFIER + activeTableIndex;
        synchronized (saveLock) {
            saveGeneration++;
            GPersistentString.Set(storageIdentifier, "");
        }
    }

    @Override
    public ArrayList<Row> getOrderList() {
        // Creates and saves an empty list on first use, so callers get a list even for a table
        // with nothing stored.
        if (activeOrderList == null) {
            clearOrderList();
        }
        return activeOrderList.getOrderList();
    }

    @Override
    public Row getHeaderRow() {
        return activeOrderList.getHeaderRow();
    }

    @Override
    public BigDecimal getSumOfArticlesOnOrderList() throws Exception {
        return activeOrderList.getSumOfArticlesOnOrderList();
    }

    @Override
    public BigDecimal getTotalKolicinaOfArticlesOnOrderList() {
        return activeOrderList.getTotalKolicinaOfArticlesOnOrderList();
    }

    @Override
    public void setAmount(int i, String amount) {
        // Goes through the delayed save, so the change exists only in memory until that save runs
        // or flush is called.
        activeOrderList.setAmount(i, amount);
        saveCurrentOrderList();
    }

    @Override
    public String getAmount(int i) {
        return activeOrderList.getAmount(i);
    }

    @Override
    public void setPrice(int i, String price) {
        activeOrderList.setPrice(i, price);
        saveCurrentOrderList();
    }

    @Override
    public void setDiscount(int i, String discount) {
        activeOrderList.setDiscount(i, discount);
        saveCurrentOrderList();
    }

    @Override
    public String getDiscount(int i) {
        return activeOrderList.getDiscount(i);
    }

    @Override
    public void applyPricing(int i, String price, String discount, LinePricing pricing) {
        activeOrderList.applyPricing(i, price, discount, pricing);
        saveCurrentOrderList();
    }

    @Override
    public void setComment(int i, String comment) {
        activeOrderList.setComment(i, comment);
        saveCurrentOrderList();
    }

    @Override
    public void removeArticleFromOrderList(int i) {
        activeOrderList.removeArticleFromOrderList(i);
        saveCurrentOrderList();
    }

    @Override
    public void removeArticleFromOrderList(Row row) {
        activeOrderList.removeArticleFromOrderList(row);
        saveCurrentOrderList();
    }

    @Override
    public void addArticleOnOrderList(Row row) {
        if (activeOrderList == null) {
            clearOrderList();
        }
        activeOrderList.addArticleOnOrderList(row);
        saveCurrentOrderList();
    }

    @Override
    public void addArticleOnOrderList(Row row, int i) {
        if (activeOrderList == null) {
            clearOrderList();
        }
        activeOrderList.addArticleOnOrderList(row, i);
        saveCurrentOrderList();
    }

    @Override
    public void setUvodniTekst(Uvodni uvodni) {
        activeOrderList.setUvodniTekst(uvodni);
        saveCurrentOrderList();
    }

    @Override
    public Uvodni getUvodniTekst() {
        return activeOrderList.getUvodniTekst();
    }

    /**
     * Each call cancels the previous pending save and posts a new one 300 ms later. When it runs,
     * the runnable serializes the list as it is then and records the generation; the background
     * write happens only if no direct write or delete has raised the generation since. Example:
     * the runnable records generation 5, deleteOrder raises it to 6 before the executor takes the
     * lock, and the older JSON is dropped.
     */
    private void saveCurrentOrderList() {
        if (pendingSave != null) {
            saveHandler.removeCallbacks(pendingSave);
        }
        pendingSave = () -> {
            OrderListStruct orderListStruct = new OrderListStruct(
                    activeOrderList.getOrderList(),
                    activeOrderList.getHeaderRow(),
                    activeOrderList.getUvodniTekst());

            String json = GsonProvider.get().toJson(orderListStruct);
            // The key is also taken when the runnable runs, so it uses the table index at that
            // moment.
            String key = STORAGE_IDENTIFIER + activeTableIndex;
            long generation = saveGeneration;
            saveExecutor.execute(() -> {
                synchronized (saveLock) {
                    if (generation == saveGeneration) GPersistentString.Set(key, json);
                }
            });
        };
        saveHandler.postDelayed(pendingSave, SAVE_DELAY_MS);
    }

    private void saveCurrentOrderListImmediately() {
        // Cancels any pending delayed save and writes synchronously on the calling thread;
        // activeOrderList must be set.
        if (pendingSave != null) {
            saveHandler.removeCallbacks(pendingSave);
            pendingSave = null;
        }
        OrderListStruct orderListStruct = new OrderListStruct(
                activeOrderList.getOrderList(),
                activeOrderList.getHeaderRow(),
                activeOrderList.getUvodniTekst());
        String json = GsonProvider.get().toJson(orderListStruct);
        synchronized (saveLock) {
            saveGeneration++;
            GPersistentString.Set(STORAGE_IDENTIFIER +
                    activeTableIndex, json);
        }
    }

    /**
     * An empty stored value leaves activeOrderList unchanged. The stored header row is used rather
     * than the global one, and the OrderList constructor works out the column indices again and
     * re-pads the first row.
     */
    private void tryLoadOrderList(int tableIndex) {
        String key = STORAGE_IDENTIFIER + tableIndex;
        String orderListState = GPersistentString.Get(key);
        if (!orderListState.isEmpty()) {
            OrderListStruct orderListStruct = GsonProvider.get().fromJson(orderListState, OrderListStruct.class);
            OrderList orderList = new OrderList(orderListStruct.getOrderList(), orderListStruct.getHeaderRow());
            orderList.setUvodniTekst(orderListStruct.getUvodniTekst());
            this.activeOrderList = orderList;
        }
    }
}
