/*
 * Persists point-of-sale orders in SQLite: an orders header table plus child tables for line
 * items, payments, printed copies, tax lines and signatures, all keyed by order_id. Reads pass a
 * selection to read(), which maps each header row through readOrder; readOrder queries the order's
 * items and first payment, rebuilds the partner and computes the content string. saveOrder and
 * updateOrder write the header from valuesOf inside one transaction, then writeChildren replaces
 * items and payments and patches partner, operator and storno links onto the header. Several "this
 * year" queries use the device calendar year, while the stored business_year comes from the first
 * four characters of the issue date. Money is stored as integer cents through Cents, and the view
 * model carries formatted strings.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * SQL-backed implementation of {@link OrderStore}.
 * All reads/writes go through the shared Database helper.
 */
class OrderStoreSql implements OrderStore {

    /**
     * Table names for the header and its five child tables; deleteOrder and deleteAllOrders clear
     * every child table before removing the header rows.
     */
    private static final String ORDERS   = "orders";
    private static final String ITEMS    = "order_items";
    private static final String PAYMENTS = "order_payments";
    private static final String COPIES   = "order_copies";
    private static final String TAX      = "order_tax";
    private static final String SIGNATURES = "order_signatures";

    /**
     * Helper obtained once from Database.get(context); every statement in this class, reads
     * included, runs on its writable handle.
     */
    private final Database database;

    OrderStoreSql(Context context) {
        this.database = Database.get(context);
    }

    private SQLiteDatabase db() {
        return database.writable();
    }

    @Override
    public OrderViewModel getOrderById(int id) {
        // Reuses the generic reader with an id match; an unknown id yields an empty list and
        // therefore null.
        List<OrderViewModel> orders = read("id = ?", new String[]{String.valueOf(id)}, null, null);
        return orders.isEmpty() ? null : orders.get(0);
    }

    @Override
    public List<OrderViewModel> getAllOrders() {
        // This year's orders, no pagination, ordered ascending
        return read(currentYear(), null, "issued_at ASC", null);
    }

    @Override
    public List<OrderViewModel> getOrders(int page, int pageSize, String documentType) {
        return getOrders(page, pageSize, documentType, null);
    }

    @Override
    public List<OrderViewModel> getOrders(int page, int pageSize, String documentType, Integer businessYear) {
        // A null businessYear falls back to the device's calendar year, not to any year derived
        // from stored dates.
        int year   = businessYear != null ? businessYear : thisYear();
        String sel = "document_type = ? AND business_year = ?";
        String[] args = { documentType, String.valueOf(year) };
        // Pages are 1-based: page 1 with pageSize 20 gives "20 OFFSET 0" and page 3 gives "20
        // OFFSET 40"; the string is passed as the LIMIT argument, so SQLite reads it as LIMIT 20
        // OFFSET 40.
        int offset = (page - 1) * pageSize;
        String limit = pageSize + " OFFSET " + offset;

        return read(sel, args, "number DESC", limit);
    }

    @Override
    public Integer lastNumber(String documentType) {
        return extremeNumber(documentType, "DESC");
    }

    @Override
    public Integer lowestNumber(String documentType) {
        return extremeNumber(documentType, "ASC");
    }

    /**
     * Sorts this year's orders of the type by number in the given direction and keeps one row;
     * with no rows it returns 0 rather than null. The direction is concatenated into ORDER BY, so
     * only the "ASC" and "DESC" passed by the two callers reach it.
     */
    private Integer extremeNumber(String documentType, String direction) {
        Cursor c = db().query(ORDERS, new String[]{"number"},
                "document_type = ? AND business_year = ?",
                new String[]{documentType, String.valueOf(thisYear())},
                null, null, "number " + direction, "1");
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public Set<String> articleCodesSoldThisYear() {
        Set<String> codes = new HashSet<>();
        // Joins items to their header to restrict them to this business year; NULL codes are
        // dropped in SQL and blank ones after trimming, and the set merges codes that differ only
        // in surrounding spaces, so "A1" and "A1 " count once.
        Cursor c = db().rawQuery("SELECT DISTINCT i.article_code FROM order_items i JOIN orders o ON o.id = i.order_id "
                + "WHERE o.business_year = ? AND i.article_code IS NOT NULL",
                new String[]{String.valueOf(thisYear())});
        try {
            while (c.moveToNext()) {
                String code = c.getString(0).trim();
                if (!code.isEmpty()) codes.add(code);
            }
        } finally {
            c.close();
        }
        return codes;
    }

    @Override
    public List<OrderViewModel> getOrdersByDateRange(String fromDate, String toDate) {
        // issued_at is compared as text, so the bounds must use the stored date format for text
        // order to match time order; both ends are inclusive.
        return read("issued_at >= ? AND issued_at <= ?",
                    new String[]{ fromDate, toDate }, "issued_at ASC", null);
    }

    /**
     * Naročila so Testno samo takrat, ko je o sebi vse "test" (BP TEST in EN TEST).
     * Ta se ne izvozi nikoli.
     */
    @Override
    public List<OrderViewModel> getUnexportedOrders() {
        // An order is left out only when premise and device are both TEST; IFNULL turns NULL into
        // an empty string, so a missing value keeps the row. currentYear() inlines the year as a
        // literal, which is why no arguments are passed.
        String selection = "exported = 0 AND NOT (IFNULL(business_premise_id, '') = 'TEST' AND IFNULL(electronic_device_id, '') = 'TEST') AND "
                + currentYear();
        return read(selection, null, "issued_at ASC", null);
    }

    @Override
    public List<OrderViewModel> getUnexportedOrders(int businessYear) {
        // Same export and test filter as above, but for a chosen business year passed as a bound
        // argument.
        String selection = "exported = 0 AND NOT (IFNULL(business_premise_id, '') = 'TEST' AND IFNULL(electronic_device_id, '') = 'TEST') AND business_year = ?";
        return read(selection, new String[]{String.valueOf(businessYear)}, "issued_at ASC", null);
    }

    /**
     * Fiskalizirani so samo RAČUNI in imajo EOR.
     * Nefiskalizirani računi so te, ki na FURS-u še nimajo EOR-ja in niso testni.
     */
    @Override
    public List<OrderViewModel> getUnfiscalizedRacuni() {
        // Unfiscalized means document type "racun" with a NULL or empty eor, minus test orders;
        // unlike the export queries, this spans every business year.
        String selection =
                "document_type = ? AND (eor IS NULL OR eor = '') AND "
                        + "NOT (IFNULL(business_premise_id, '') = 'TEST' AND IFNULL(electronic_device_id, '') = 'TEST')";
        return read(selection, new String[]{ "racun" }, "issued_at ASC", null);
    }

    @Override
    public void markExported(int id) {
        // Sets the flag that getUnexportedOrders filters on; an unknown id updates no rows and
        // raises nothing.
        ContentValues cv = new ContentValues();
        cv.put("exported", 1);
        db().update(ORDERS, cv, "id = ?", new String[]{ String.valueOf(id) });
    }

    @Override
    public void markUnexported(int id) {
        // Clears the export flag, so the order is returned again by getUnexportedOrders.
        ContentValues cv = new ContentValues();
        cv.put("exported", 0);
        db().update(ORDERS, cv, "id = ?", new String[]{ String.valueOf(id) });
    }

    @Override
    public void recordPrint(int orderId, int copyNumber) {
        // Appends one row per print, so printing the same copy number twice leaves two rows;
        // getPrints returns them in insertion order by id.
        ContentValues cv = new ContentValues();
        cv.put("order_id", orderId);
        cv.put("copy_number", copyNumber);
        cv.put("printed_at", Meta.now());
        db().insert(COPIES, null, cv);
    }

    @Override
    public List<Integer> getBusinessYears() {
        return database.businessYears();
    }

    @Override
    public List<OrderViewModel> getOrdersOfZReport(long zReportId) {
        return read("z_report_id = ?", new String[]{ String.valueOf(zReportId) }, "number ASC", null);
    }

    @Override
    public List<OrderViewModel> getPendingOrders() {
        // Pending means not yet assigned by assignToZReport and in the current calendar year;
        // unassigned orders from earlier years are not returned.
        return read("z_report_id IS NULL AND " + currentYear(), null, "number ASC", null);
    }

    /**
     * Selection fragment with the year inlined as a literal, for callers that pass no bound
     * arguments.
     */
    private static String currentYear() {
        return "business_year = " + thisYear();
    }

    private static int thisYear() {
        // Device calendar year at call time; stored business_year instead comes from the issue
        // date through yearOf, so the two can differ.
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    // Reading

    private List<OrderViewModel> read(String selection, String[] args, String orderBy, String limit) {
        // Queries every header column and maps each row with readOrder; the cursor is closed even
        // if mapping throws. Each row triggers further queries for its items and payment method.
        List<OrderViewModel> result = new ArrayList<>();
        Cursor cursor = db().query(ORDERS, null, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(readOrder(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private OrderViewModel readOrder(Cursor row) {
        OrderViewModel order = new OrderViewModel();

        // Columns read with getColumnIndexOrThrow must exist or an exception stops the whole read;
        // columns read through string() become an empty string when missing or NULL.
        int id = row.getInt(row.getColumnIndexOrThrow("id"));
        order.setId(id);
        order.setDocumentType(string(row, "document_type"));
        order.setInvoiceNumber(String.valueOf(row.getInt(row.getColumnIndexOrThrow("number"))));
        // A failure in setDateString is swallowed, so one unreadable date does not stop the list
        // from loading.
        try {
            order.setDateString(string(row, "issued_at"));
        } catch (Exception ignored) {
        }
        order.setTableName(string(row, "table_name"));
        order.setExported(row.getInt(row.getColumnIndexOrThrow("exported")) == 1);
        order.setStevilkaKopije(row.getInt(row.getColumnIndexOrThrow("copy_number")));
        order.setComment(string(row, "comment"));
        // Total is rebuilt as formatted cents, a space and the currency; valuesOf reads it back
        // with Cents.parse of this same string.
        order.setTotal(Cents.format(row.getLong(row.getColumnIndexOrThrow("total_cents"))) + " " + string(row, "currency"));
        order.setIsStornoInvoice(row.getInt(row.getColumnIndexOrThrow("is_storno")) == 1);
        order.setIsStornoed(row.getInt(row.getColumnIndexOrThrow("is_stornoed")) == 1);
        // storno_of_number is copied only when not NULL, so ordinary invoices leave the
        // original-number field untouched.
        if (!row.isNull(row.getColumnIndexOrThrow("storno_of_number"))) {
            order.setOriginalOfStorno_InvoiceNumber(String.valueOf(row.getInt(row.getColumnIndexOrThrow("storno_of_number"))));
        }
        order.setBuyer(string(row, "buyer_code"));
        order.setIzstavljalecUsername(string(row, "issuer_username"));
        order.setIzstavljalecTaxnum(string(row, "issuer_tax_number"));
        order.setUvodniTekst(string(row, "intro_text"));
        order.setTxtDavcnaSt(string(row, "intro_tax_number"));
        order.setIsSI(row.getInt(row.getColumnIndexOrThrow("is_si")) == 1);
        // Prefers the tax number stored with the order and falls back to the persistent FURS data.
        order.setCompanyTaxNumber(companyTaxNumber(row));
        order.setBusinessPremiseId(string(row, "business_premise_id"));
        order.setElectronicDeviceId(string(row, "electronic_device_id"));
        order.setZoi(string(row, "zoi"));
        order.setEor(string(row, "eor"));
        order.setEllySlip(string(row, "elly_slip"));

        // Header row, lines and partner are set before contentOf runs at the end, because
        // contentOf reads the table name, partner and lines from the order.
        order.setOriginalHeaderRow(OrderLines.headerRow());
        order.setOriginalOrderList(readItems(id));
        order.setOriginalPartner(readPartner(string(row, "buyer_code"), string(row, "buyer_name")));
        order.setBuyerTaxNumber(string(row, "buyer_tax_number"));
        order.setPaymentMethod(readPrimaryPaymentMethod(id));
        order.setContent(contentOf(order));

        return order;
    }

    /**
     * Rebuilds lines in sort_order, which writeItems sets to the list index, so line order
     * survives a save and reload. Rows of kind "separator" become separator rows; the others fill
     * columns 0 to 9 in the same layout writeItems reads them from.
     */
    private ArrayList<Row> readItems(int orderId) {
        ArrayList<Row> rows = new ArrayList<>();
        Cursor c = db().query(ITEMS, null, "order_id = ?",
                new String[]{String.valueOf(orderId)}, null, null, "sort_order ASC");
        try {
            while (c.moveToNext()) {
                String kind = string(c, "kind");
                if ("separator".equals(kind)) {
                    rows.add(OrderLines.separatorRow());
                    continue;
                }

                Row row = OrderLines.emptyRow();
                OrderLines.set(row, 0, string(c, "article_code"));
                OrderLines.set(row, 1, string(c, "name"));
                // Unit price goes back from cents to a formatted string; tax rate, quantity and
                // discount go through number(), so 2.0 reads as "2".
                OrderLines.set(row, 2, Cents.format(c.getLong(c.getColumnIndexOrThrow("unit_price_cents"))));
                OrderLines.set(row, 3, string(c, "barcode"));
                OrderLines.set(row, 4, number(c, "tax_rate"));
                OrderLines.set(row, 5, string(c, "classification"));
                OrderLines.set(row, 6, string(c, "unit"));
                OrderLines.set(row, 7, number(c, "quantity"));
                OrderLines.set(row, 8, string(c, "comment"));
                OrderLines.set(row, 9, number(c, "discount_pct"));
                // Pricing metadata is null when the line was saved without a price source.
                row.pricing = readPricing(c);
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /**
     * A blank buyer code means no partner. Otherwise the current register row is used when found,
     * and a row built from the saved code and name when the partner is gone.
     */
    private Partner readPartner(String code, String name) {
        if (code == null || code.trim().isEmpty()) return null;
        String safeName = name == null ? "" : name;

        Row row = GGlobals.partnerRowBySifra(code);
        if (row == null) {
            // Partner is not in the register any more: keep what was snapshotted
            // into the order.
            row = snapshotRow(code, safeName);
        } else {
            // The saved name is written into the copy returned by deepCopy rather than into the
            // row obtained from the register; it replaces column 1 only when non-blank and the row
            // has at least two columns.
            row = row.deepCopy();
            // keep the name that was actually used
            if (!safeName.trim().isEmpty() && row.columns.size() > 1) {
                row.columns.get(1).setValue(safeName);
            }
        }
        return new Partner(safeName, code, -1, row);
    }

    /** Minimal partner row, one column per partner caption. */
    private Row snapshotRow(String code, String name) {
        Row row = new Row();
        row.columns = new ArrayList<>();
        for (int i = 0; i < PartnerRowMapper.captions().length; i++) {
            row.columns.add(new Column("#ffffff", false, "#000000", "left", "Normal", "", "middle"));
        }
        row.columns.get(0).setValue(code);
        row.columns.get(1).setValue(name);
        return row;
    }

    /** The method of the first payment, by sort order. */
    private String readPrimaryPaymentMethod(int orderId) {
        // writePayments writes at most one payment, at sort_order 0, so this is that row; an
        // unpaid order gives null.
        Cursor c = db().query(PAYMENTS, new String[]{"method"}, "order_id = ?",
                new String[]{String.valueOf(orderId)}, null, null, "sort_order ASC", "1");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public List<TaxLine> getTaxes(int orderId) {
        // Tax lines are sorted by rate ascending; a NULL rate stays null in the TaxLine and SQLite
        // sorts such rows first.
        List<TaxLine> taxes = new ArrayList<>();
        Cursor c = db().query(TAX, null, "order_id = ?",
                new String[]{String.valueOf(orderId)}, null, null, "tax_rate ASC");
        try {
            while (c.moveToNext()) {
                taxes.add(new TaxLine(
                        c.getString(c.getColumnIndexOrThrow("kind")),
                        c.isNull(c.getColumnIndexOrThrow("tax_rate")) ? null
                                : c.getDouble(c.getColumnIndexOrThrow("tax_rate")),
                        c.getLong(c.getColumnIndexOrThrow("taxable_cents")),
                        c.getLong(c.getColumnIndexOrThrow("tax_cents"))));
            }
        } finally {
            c.close();
        }
        return taxes;
    }

    @Override
    public List<PrintRecord> getPrints(int orderId) {
        List<PrintRecord> prints = new ArrayList<>();
        Cursor c = db().query(COPIES, null, "order_id = ?",
                new String[]{String.valueOf(orderId)}, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                prints.add(new PrintRecord(
                        c.getInt(c.getColumnIndexOrThrow("copy_number")),
                        c.getString(c.getColumnIndexOrThrow("printed_at"))));
            }
        } finally {
            c.close();
        }
        return prints;
    }

    @Override
    public void changePaymentMethod(int orderId, String method) {
        ContentValues cv = new ContentValues();
        cv.put("method", method);
        // Updates every payment row of the order; zero rows updated, either for an unpaid order or
        // an unknown id, raise SQLiteException rather than silently setting nothing.
        int updated = db().update(PAYMENTS, cv, "order_id = ?",
                new String[]{String.valueOf(orderId)});
        if (updated == 0) {
            throw new SQLiteException("the order has no payment to change");
        }
    }

    @Override
    public Integer zReportNumberOf(int orderId) {
        // The inner join yields no row, and so null, both for an unknown order and for one not yet
        // assigned to a Z report; unlike extremeNumber, the empty case here is null, not 0.
        Cursor c = db().rawQuery(
                "SELECT z.number FROM orders o JOIN z_reports z ON z.id = o.z_report_id "
                        + "WHERE o.id = ?",
                new String[]{String.valueOf(orderId)});
        try {
            return c.moveToFirst() ? c.getInt(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public OrderViewModel getStornoOriginal(OrderViewModel storno) {
        // Only storno invoices have an original. The stored storno_of_order_id link written by
        // resolveStorno is tried first; without it the original is found by number in the storno's
        // own document type and business year, whereas resolveStorno searches only "racun".
        if (storno == null || !storno.getIsStornoInvoice()) return null;

        // An unsaved storno has no id, so the link lookup is skipped and only the number lookup
        // remains.
        Integer linkedId = storno.getId() == null ? null : linkedOriginalId(storno.getId());
        if (linkedId != null) return getOrderById(linkedId);

        // no stored link: look the number up within the storno's business year
        Integer number = parseIntOrNull(storno.getOriginalOfStorno_InvoiceNumber());
        if (number == null) return null;

        // The year is taken from the first four characters of the storno's date string, the same
        // rule valuesOf uses for business_year.
        String year = String.valueOf(yearOf(storno.getDateString()));
        List<OrderViewModel> found = read(
                "document_type = ? AND business_year = ? AND number = ?",
                new String[]{storno.getDocumentType(), year, String.valueOf(number)},
                null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns null both when the row is missing and when its link column is NULL.
     */
    private Integer linkedOriginalId(int stornoOrderId) {
        Cursor c = db().query(ORDERS, new String[]{"storno_of_order_id"}, "id = ?",
                new String[]{String.valueOf(stornoOrderId)}, null, null, null, "1");
        try {
            if (!c.moveToFirst() || c.isNull(0)) return null;
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    // Writing

    @Override
    public void saveOrder(OrderViewModel order) {
        // The header is inserted first; insert returns -1 on failure, and the exception ends the
        // transaction without marking it successful, so nothing is committed.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            long rowId = db.insert(ORDERS, null, valuesOf(order));
            if (rowId == -1) throw new SQLiteException("inserting the order failed");
            int id = (int) rowId;
            // The new id is written back to the view model before the children are written, since
            // every child row and patch is keyed on it.
            order.setId(id);

            writeChildren(db, order, id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateOrder(OrderViewModel order) {
        // Updates the header by id and rewrites all children in one transaction; upsertOrder
        // checks that the row exists before calling this.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.update(ORDERS, valuesOf(order), "id = ?",
                    new String[]{String.valueOf(order.getId())});
            writeChildren(db, order, order.getId());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void upsertOrder(OrderViewModel order) {
        // A null id means a new order; an id with no matching row raises an exception rather than
        // inserting under that id.
        if (order.getId() == null) {
            saveOrder(order);
        } else if (exists(order.getId())) {
            updateOrder(order);
        } else {
            throw new SQLiteException("Order with ID " + order.getId() + " not found for update");
        }
    }

    /**
     * Maps the view model onto header columns. A null document type is stored as "racun", an
     * unparseable number as 0, business_year comes from the date, currency is fixed to EUR and a
     * null slip becomes an empty string. partner_id, operator_id, storno_of_order_id and
     * z_report_id are absent, so an update leaves those columns as they were.
     */
    private ContentValues valuesOf(OrderViewModel order) {
        ContentValues cv = new ContentValues();
        String documentType = order.getDocumentType();
        cv.put("document_type",
                documentType == null ? "racun" : documentType);
        cv.put("number", parseInt(order.getInvoiceNumber()));
        cv.put("issued_at", order.getDateString());
        cv.put("business_year", yearOf(order.getDateString()));
        cv.put("table_name", order.getTableName());
        cv.put("exported", order.getExported() ? 1 : 0);
        cv.put("copy_number", order.getStevilkaKopije() == null ? 0 : order.getStevilkaKopije());
        cv.put("comment", order.getComment());
        cv.put("total_cents", Cents.parse(order.getTotal()));
        cv.put("currency", "EUR");
        cv.put("is_storno", order.getIsStornoInvoice() ? 1 : 0);
        cv.put("is_stornoed", order.getIsStornoed() ? 1 : 0);
        cv.put("storno_of_number", parseIntOrNull(order.getOriginalOfStorno_InvoiceNumber()));
        cv.put("buyer_code", order.getBuyer());
        Partner partner = order.getOriginalPartner();
        cv.put("buyer_name", partner == null ? null : partner.getName());
        cv.put("buyer_tax_number", order.getBuyerTaxNumber());
        cv.put("issuer_username", order.getIzstavljalecUsername());
        cv.put("issuer_tax_number", order.getIzstavljalecTaxnum());
        cv.put("intro_text", order.getUvodniTekst());
        cv.put("intro_tax_number", order.getTxtDavcnaSt());
        cv.put("is_si", order.getIsSI() ? 1 : 0);
        cv.put("company_tax_number", order.getCompanyTaxNumber());
        cv.put("business_premise_id", order.getBusinessPremiseId());
        cv.put("electronic_device_id", order.getElectronicDeviceId());
        cv.put("zoi", order.getZoi());
        cv.put("eor", order.getEor());
        cv.put("elly_slip", order.getEllySlip() == null ? "" : order.getEllySlip());
        return cv;
    }

    /**
     * Runs inside the caller's transaction on the passed handle: items and payments are replaced,
     * then partner, operator and storno links are patched onto the already written header row.
     */
    private void writeChildren(SQLiteDatabase db, OrderViewModel order, int id) {
        writeItems(db, order, id);
        writePayments(db, order, id);
        resolvePartner(db, order, id);
        resolveOperator(db, order, id);
        resolveStorno(db, order, id);
    }

    /**
     * Deletes the order's lines and reinserts them, so an update replaces rather than appends; a
     * null list leaves the order with no lines.
     */
    private void writeItems(SQLiteDatabase db, OrderViewModel order, int id) {
        db.delete(ITEMS, "order_id = ?", new String[]{String.valueOf(id)});

        ArrayList<Row> lines = order.getOriginalOrderList();
        if (lines == null) return;

        for (int sortOrder = 0; sortOrder < lines.size(); sortOrder++) {
            Row line = lines.get(sortOrder);
            ContentValues cv = new ContentValues();
            cv.put("order_id", id);
            cv.put("sort_order", sortOrder);

            if (OrderLines.isSeparator(line)) {
                cv.put("kind", "separator");
                db.insert(ITEMS, null, cv);
                continue;
            }

            // Quantity defaults to 1 and discount to 0 when blank or unparseable; a comma decimal
            // separator is accepted.
            long unitCents = Cents.parse(OrderLines.get(line, 2));
            double quantity = parseDouble(OrderLines.get(line, 7), 1.0);
            double discountPct = parseDouble(OrderLines.get(line, 9), 0.0);

            cv.put("kind", "item");
            cv.put("article_code", OrderLines.get(line, 0));
            cv.put("name", OrderLines.get(line, 1));
            cv.put("unit_price_cents", unitCents);
            cv.put("barcode", OrderLines.get(line, 3));
            // An empty or unparseable tax rate is stored as 0.
            cv.put("tax_rate", parseDouble(OrderLines.get(line, 4), 0));
            cv.put("classification", OrderLines.get(line, 5));
            cv.put("unit", OrderLines.get(line, 6));
            cv.put("quantity", quantity);
            cv.put("comment", OrderLines.get(line, 8));
            cv.put("discount_pct", discountPct);
            // line total after discount, in cents
            cv.put("line_total_cents",
                    Math.round(unitCents * quantity * (1 - discountPct / 100.0)));
            putPricing(cv, line.pricing);
            db.insert(ITEMS, null, cv);
        }
    }

    /**
     * Nothing is stored without a source, matching readPricing, which treats a missing source as
     * no pricing; absent optional fields are left out of the insert.
     */
    private static void putPricing(ContentValues cv, LinePricing p) {
        if (p == null || p.source == null) return;
        cv.put("price_source", p.source);
        if (p.catalogueCents != null)
            cv.put("catalogue_price_cents", p.catalogueCents);
        if (p.priceListId != null)
            cv.put("price_list_id", p.priceListId);
        if (p.priceListName != null)
            cv.put("price_list_name", p.priceListName);
    }

    /**
     * NULL or missing list id and name come back through string() as empty strings and are turned
     * into null here, so null values round-trip.
     */
    private static LinePricing readPricing(Cursor c) {
        String source = string(c, "price_source");
        if (source == null || source.isEmpty()) return null;

        LinePricing p = new LinePricing();
        p.source = source;
        int coli = c.getColumnIndexOrThrow("catalogue_price_cents");
        p.catalogueCents = c.isNull(coli) ? null : c.getLong(coli);
        String listId = string(c, "price_list_id");
        p.priceListId = listId.isEmpty() ? null : listId;
        String listName = string(c, "price_list_name");
        p.priceListName = listName.isEmpty() ? null : listName;
        return p;
    }

    /** A single payment for the whole total. */
    private void writePayments(SQLiteDatabase db, OrderViewModel order, int id) {
        // Replaces the order's payments with a single row for the whole total, dated at the issue
        // date; a null method leaves no payment, which readPrimaryPaymentMethod reports as null
        // and changePaymentMethod rejects.
        db.delete(PAYMENTS, "order_id = ?", new String[]{String.valueOf(id)});
        if (order.getPaymentMethod() == null) return; // an unpaid order

        ContentValues cv = new ContentValues();
        cv.put("order_id", id);
        cv.put("method", order.getPaymentMethod());
        cv.put("amount_cents", Cents.parse(order.getTotal()));
        cv.put("paid_at", order.getDateString());
        cv.put("sort_order", 0);
        db.insert(PAYMENTS, null, cv);
    }

    /**
     * Looks up the trimmed buyer code in partners, taking the first by ord; with no match the
     * header stays unchanged. Otherwise partner_id is set, and name and tax number are copied from
     * master data only where the order's own values are empty, so the snapshot wins.
     */
    private void resolvePartner(SQLiteDatabase db, OrderViewModel order, int orderId) {
        String code = order.getBuyer();
        if (code == null || code.trim().isEmpty()) return;

        Cursor c = db.query("partners", new String[]{"id", "name", "tax_number"},
                "code = ?", new String[]{code.trim()}, null, null, "ord ASC", "1");
        try {
            if (!c.moveToFirst()) return;

            ContentValues cv = new ContentValues();
            cv.put("partner_id", c.getLong(0));

            // take the current master data only where the order itself came up empty
            Partner snap = order.getOriginalPartner();
            if (snap == null || snap.getName() == null || snap.getName().isEmpty())
                cv.put("buyer_name", c.getString(1));
            if (order.getBuyerTaxNumber().isEmpty())
                cv.put("buyer_tax_number", c.getString(2));
            db.update(ORDERS, cv, "id = ?", new String[]{String.valueOf(orderId)});
        } finally {
            c.close();
        }
    }

    /**
     * Matches an operator by tax number or username, first by ord; a null value becomes an empty
     * string and so matches only an operator whose column holds an empty string. No match leaves
     * operator_id unchanged.
     */
    private void resolveOperator(SQLiteDatabase db, OrderViewModel order, int orderId) {
        Cursor c = db.query("operators", new String[]{"id"},
                "tax_number = ? OR username = ?",
                new String[]{ nullToEmpty(order.getIzstavljalecTaxnum()),
                        nullToEmpty(order.getIzstavljalecUsername()) },
                null, null, "ord ASC", "1");
        try {
            if (!c.moveToFirst()) return;
            ContentValues cv = new ContentValues();
            cv.put("operator_id", c.getLong(0));
            db.update(ORDERS, cv, "id = ?", new String[]{String.valueOf(orderId)});
        } finally {
            c.close();
        }
    }

    /**
     * Link the storno to its original and flag the original as stornoed.
     */
    private void resolveStorno(SQLiteDatabase db, OrderViewModel order, int orderId) {
        // Nothing is linked when the original number is blank or unparseable, or when no "racun"
        // with that number exists in the storno's business year; re-saving repeats the same link
        // and flag.
        Integer number = parseIntOrNull(order.getOriginalOfStorno_InvoiceNumber());
        if (number == null) return;

        Cursor c = db.query(ORDERS, new String[]{"id"},
                "document_type = ? AND business_year = ? AND number = ?",
                new String[]{ "racun", String.valueOf(yearOf(order.getDateString())),
                        String.valueOf(number) },
                null, null, null, "1");
        try {
            if (!c.moveToFirst()) return;
            long originalId = c.getLong(0);

            ContentValues link = new ContentValues();
            // The storno row gets the original's id, and the original row is flagged as stornoed
            // in the same transaction.
            link.put("storno_of_order_id", originalId);
            db.update(ORDERS, link, "id = ?", new String[]{String.valueOf(orderId)});

            ContentValues flag = new ContentValues();
            flag.put("is_stornoed", 1);
            db.update(ORDERS, flag, "id = ?", new String[]{String.valueOf(originalId)});
        } finally {
            c.close();
        }
    }

    @Override
    public void saveTaxes(int orderId, List<TaxLine> taxes) {
        // The whole set is replaced in one transaction, so a failed insert keeps the previous tax
        // lines; a null rate is stored as NULL.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // re-saving the taxes must be idempotent: a set, not an append
            db.delete(TAX, "order_id = ?", new String[]{String.valueOf(orderId)});

            for (TaxLine t : taxes) {
                ContentValues cv = new ContentValues();
                cv.put("order_id", orderId);
                cv.put("kind", t.kind);
                cv.put("tax_rate", t.rate);
                cv.put("taxable_cents", t.taxableCents);
                cv.put("tax_cents", t.taxCents);
                db.insert(TAX, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void assignToZReport(List<Integer> orderIds, long zReportId) {
        // All ids are assigned in one transaction; unknown ids update nothing, and an order
        // already assigned is moved to the new report, after which getPendingOrders no longer
        // lists it.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("z_report_id", zReportId);
            for (Integer orderId : orderIds) {
                db.update(ORDERS, cv, "id = ?", new String[]{String.valueOf(orderId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void saveSignature(int orderId, Bitmap image) {
        // The bitmap is encoded as PNG, which is lossless, so the quality argument of 100 has no
        // effect on it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);

        ContentValues cv = new ContentValues();
        cv.put("order_id", orderId);
        cv.put("image", out.toByteArray());

        // replace is SQLite's INSERT OR REPLACE: it inserts, and on a uniqueness conflict removes
        // the clashing row first.
        db().replace(SIGNATURES, null, cv);
    }

    @Override
    public Bitmap getSignature(int orderId) {
        // Returns null when there is no row or the blob is empty; decodeByteArray itself returns
        // null for bytes it cannot decode.
        Cursor c = db().query(SIGNATURES, new String[]{"image"}, "order_id = ?",
                new String[]{String.valueOf(orderId)}, null, null, null);
        try {
            if (!c.moveToFirst())
                return null;
            byte[] bytes = c.getBlob(0);
            return (bytes == null || bytes.length == 0) ? null
                    : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } finally {
            c.close();
        }
    }

    @Override
    public void saveEllySlip(int orderId, String ellySlipXml) {
        // Writes only the slip column; valuesOf also writes elly_slip on every save and update, so
        // a later updateOrder stores the view model's slip over this one.
        ContentValues cv = new ContentValues();
        cv.put("elly_slip", ellySlipXml);
        db().update(ORDERS, cv, "id = ?", new String[]{String.valueOf(orderId)});
    }

    @Override
    public String getEllySlip(int orderId) {
        // Returns null when the order row does not exist or the column holds NULL; orders written
        // by valuesOf hold an empty string instead.
        Cursor c = db().query(ORDERS, new String[]{"elly_slip"}, "id = ?",
                new String[]{String.valueOf(orderId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public void deleteOrder(int id) {
        // Child rows go first and the header last, all in one transaction, so a failure leaves the
        // order whole.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String[] arg = { String.valueOf(id) };
            db.delete(ITEMS, "order_id = ?", arg);
            db.delete(PAYMENTS, "order_id = ?", arg);
            db.delete(TAX, "order_id = ?", arg);
            db.delete(SIGNATURES, "order_id = ?", arg);
            db.delete(COPIES, "order_id = ?", arg);
            db.delete(ORDERS, "id = ?", arg);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteAllOrders() {
        // Despite the name, only orders of the current calendar year are removed; older years
        // stay. The child deletes must run before the header delete, because their IN subquery
        // finds the ids through the headers.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String year = String.valueOf(thisYear());
            String[] arg = { year };
            // Delete children first for only this year's orders
            db.delete(ITEMS, "order_id IN (SELECT id FROM orders WHERE business_year = ?)", arg);
            db.delete(PAYMENTS, "order_id IN (SELECT id FROM orders WHERE business_year = ?)", arg);
            db.delete(TAX, "order_id IN (SELECT id FROM orders WHERE business_year = ?)", arg);
            db.delete(SIGNATURES, "order_id IN (SELECT id FROM orders WHERE business_year = ?)", arg);
            db.delete(COPIES, "order_id IN (SELECT id FROM orders WHERE business_year = ?)", arg);
            // Then delete this year's orders themselves
            db.delete(ORDERS, "business_year = ?", arg);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when a header row with this id exists; used by upsertOrder to choose update over an
     * error.
     */
    private boolean exists(int id) {
        Cursor c = db().query(ORDERS, new String[]{"id"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Serializes the order into the content string: table name, partner,
     * then one entry per line.
     */
    static String contentOf(OrderViewModel order) {
        // For table "T1", partner name "Guest" with code "P7" and one line with barcode 383, price
        // "1,50", quantity 2 and no comment, the result is "[[[T1]]]Guest|P7|383,1.50,2,;"; a
        // missing partner gives "||" and each separator adds "LOCITEV;". Commas in price and
        // quantity become dots because commas separate the fields.
        StringBuilder content = new StringBuilder();

        // table name block
        content.append("[[[").append(nullToEmpty(order.getTableName())).append("]]]");

        Partner partner = order.getOriginalPartner();
        if (partner != null) {
            content.append(nullToEmpty(partner.getName())).append("|")
                    .append(nullToEmpty(partner.getSifra())).append("|");
        } else {
            content.append("||");
        }

        ArrayList<Row> lines = order.getOriginalOrderList();
        if (lines == null) return content.toString();

        for (Row line : lines) {
            if (OrderLines.isSeparator(line)) {
                // separator marker
                content.append("LOCITEV;");
                continue;
            }
            content.append(OrderLines.get(line, 3)).append(",")
                    .append(OrderLines.get(line, 2).replace(',', '.')).append(",")
                    .append(OrderLines.get(line, 7).replace(',', '.')).append(",")
                    .append(OrderLines.get(line, 8)).append(";");
        }
        return content.toString();
    }

    /**
     * Missing or NULL columns read as an empty string, which is why callers test isEmpty rather
     * than null.
     */
    private static String string(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? "" : c.getString(i);
    }

    /** Prefer value stored with the order, then the persistent FURS data value. */
    private static String companyTaxNumber(Cursor row) {
        // The result is an empty string when neither the order nor the FURS data holds a tax
        // number.
        String stored = string(row, "company_tax_number");
        if (!stored.isEmpty()) return stored;

        FursFiscalData fursData = GPersistentFursData.GetOrNull();
        return (fursData == null || fursData.getTaxnum() == null) ? "" : fursData.getTaxnum();
    }

    /**
     * Whole values print without a fraction, so 2.0 gives "2" and 2.5 gives "2.5"; infinities keep
     * Java's "Infinity" text.
     */
    private static String number(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        if (i < 0 || c.isNull(i)) return "";
        double value = c.getDouble(i);
        return value == Math.floor(value) && !Double.isInfinite(value)
                ? String.valueOf((long) value)
                : String.valueOf(value);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * 0 stands in for a null, blank or unparseable number, which is how valuesOf fills the number
     * column.
     */
    private static int parseInt(String text) {
        Integer value = parseIntOrNull(text);
        return value == null ? 0 : value;
    }

    /**
     * Trims first, so "12 " gives 12; "12a" and values beyond the int range throw
     * NumberFormatException and give null.
     */
    private static Integer parseIntOrNull(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A comma is read as the decimal point, so "1,5" gives 1.5, while "1.234,5" becomes "1.234.5",
     * fails and returns the fallback.
     */
    private static double parseDouble(String text, double fallback) {
        if (text == null || text.trim().isEmpty()) return fallback;
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A date string that is too short or whose first four characters are not an integer falls back
     * to the device's current year.
     */
    private static int yearOf(String dateString) {
        // the first four characters are the year; otherwise the current year
        if (dateString != null && dateString.length() >= 4) {
            try {
                return Integer.parseInt(dateString.substring(0, 4));
            } catch (NumberFormatException ignored) {
            }
        }
        return thisYear();
    }
}
