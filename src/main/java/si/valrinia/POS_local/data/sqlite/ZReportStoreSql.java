/*
 * Computes, stores and reads Z reports from the orders table through the shared writable SQLite
 * handle. pending builds an unsaved report: its number is one above this year's highest stored
 * number, and its ranges are the per-type minimum and maximum order numbers of this year's
 * unassigned orders. createNext repeats that inside a transaction, inserts the report and then
 * claims those orders by setting their z_report_id. getAll reads this year's stored reports and
 * fills each range from the orders that point at it.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** {@link ZReportStore} over the shared SQLite {@link Database}. */
class ZReportStoreSql implements ZReportStore {

    private static final String TABLE = "z_reports";

    private final Database database;

    ZReportStoreSql(Context context) {
        database = Database.get(context);
    }

    private SQLiteDatabase db() {
        return database.writable();
    }

    /**
     * The business year is the calendar year of the current date in the default time zone.
     */
    private static int thisYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public ZReport pending() {
        ZReport report = new ZReport();
        report.id = 0;
        report.number = nextNumber();
        report.issuedAt = Meta.now();
        report.exported = false;
        report.businessYear = thisYear();

        // Example: unassigned racun orders 5 to 9 and no dobavnica give firstRacun 5 and lastRacun
        // 9, with both dobavnica fields left at 0.
        fillRanges(report, "z_report_id IS NULL AND business_year = ?",
            new String[]{String.valueOf(thisYear())});
        // With no matching orders the grouped query returns no rows, all four range fields stay 0,
        // and isEmpty makes the result null.
        return report.isEmpty() ? null : report;
    }

    @Override
    public ZReport createNext() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // pending's reads run on the same handle inside this transaction, so the number and
            // ranges come from the same state the insert and claim act on.
            ZReport report = pending();
            if (report == null) {
                // Returning here still reaches the finally block without setTransactionSuccessful,
                // so the transaction ends with nothing written.
                return null;
            }

            ContentValues values = new ContentValues();
            values.put("number", report.number);
            values.put("issued_at", report.issuedAt);
            values.put("exported", 0);
            values.put("business_year", report.businessYear);
            long id = db.insert(TABLE, null, values);
            // insert returns -1 on failure, for example a number already taken under the
            // (business_year, number) unique index. Throwing skips setTransactionSuccessful, so
            // endTransaction rolls everything back.
            if (id == -1) {
                throw new SQLiteException("inserting the z report failed");
            }

            // Assign the pending orders to the new report.
            ContentValues claim = new ContentValues();
            claim.put("z_report_id", id);
            // Uses the same filter pending used, so the claimed orders are the ones whose ranges
            // the report carries.
            db.update("orders", claim,
                "z_report_id IS NULL AND business_year = ?", new String[]{String.valueOf(report.businessYear)});

            report.id = id;
            db.setTransactionSuccessful();
            return report;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<ZReport> getAll() {
        List<ZReport> reports = new ArrayList<>();
        // Sorting by number DESC gives newest first, since numbers grow by one within a year.
        Cursor cursor = db().query(TABLE, null, "business_year = ?", new String[]{String.valueOf(thisYear())},
            null, null, "number DESC");

        try {
            while (cursor.moveToNext()) {
                ZReport report = new ZReport();
                report.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                report.number = cursor.getInt(cursor.getColumnIndexOrThrow("number"));
                report.issuedAt = cursor.getString(cursor.getColumnIndexOrThrow("issued_at"));
                // exported is stored as 0/1.
                report.exported = cursor.getInt(cursor.getColumnIndexOrThrow("exported")) == 1;
                report.businessYear = cursor.getInt(cursor.getColumnIndexOrThrow("business_year"));
                reports.add(report);
            }
        } finally {
            cursor.close();
        }

        // Ranges are filled after the cursor is closed, with one grouped query per report.
        for (ZReport report : reports) {
            fillRanges(report, "z_report_id = ?", new String[]{String.valueOf(report.id)});
        }
        return reports;
    }

    @Override
    public void markExported(long zReportId) {
        ContentValues values = new ContentValues();
        values.put("exported", 1);
        db().update(TABLE, values, "id = ?", new String[]{String.valueOf(zReportId)});
    }

    /** Copies the document-number range of whatever the where-clause selected. */
    private void fillRanges(ZReport report, String where, String[] args) {
        // Grouping by document_type gives at most one row per type. Any type other than
        // 'dobavnica' fills the racun fields.
        Cursor cursor = db().query("orders",
            new String[]{"document_type", "MIN(number)", "MAX(number)"},
            where, args, "document_type", null, null);
        try {
            while (cursor.moveToNext()) {
                boolean isDobavnica = "dobavnica".equals(cursor.getString(0));
                if (isDobavnica) {
                    report.firstDobavnica = cursor.getInt(1);
                    report.lastDobavnica = cursor.getInt(2);
                } else {
                    report.firstRacun = cursor.getInt(1);
                    report.lastRacun = cursor.getInt(2);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private int nextNumber() {
        SQLiteDatabase db = db();
        Cursor cursor = db.query(TABLE, new String[]{"number"},
            "business_year = ?", new String[]{String.valueOf(thisYear())}, null, null, "number DESC", "1");
        try {
            // Example: if the highest stored number this year is 4, the next is 5. With no report
            // yet this year it is 1, so numbering restarts each year.
            return cursor.moveToFirst() ? cursor.getInt(0) + 1 : 1;
        } finally {
            cursor.close();
        }
    }
}
