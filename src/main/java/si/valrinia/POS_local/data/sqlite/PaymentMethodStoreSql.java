/*
 * Stores payment methods in the payment_methods table, each with name, valrinia_code, an enabled
 * flag and a sort order set once when the method is added. Each call fetches the writable database
 * through db() and runs without an explicit transaction. unexportedOrdersPaidWith reads
 * order_payments joined to orders to report payments of a method still waiting for export.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.payment_methods.PaymentMethod;

class PaymentMethodStoreSql implements PaymentMethodStore {

    private static final String TABLE = "payment_methods";

    private final Database database;

    PaymentMethodStoreSql(Context context) {
        database = Database.get(context);
    }

    private SQLiteDatabase db() {
        return database.writable();
    }

    @Override
    public List<PaymentMethod> getAll() {
        List<PaymentMethod> result = new ArrayList<>();
        Cursor c = db().query(TABLE, new String[]{"id", "name", "valrinia_code", "enabled"},
                null, null, null, null, "sort_order ASC, id ASC");
        try {
            while (c.moveToNext()) {
                result.add(new PaymentMethod(c.getLong(0), c.getString(1),
                        c.getString(2), c.getInt(3) != 0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public long add(String name, String valriniaCode, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("valrinia_code", valriniaCode);
        values.put("enabled", enabled ? 1 : 0);
        values.put("sort_order", nextSortOrder());
        // insertOrThrow throws SQLException on failure instead of returning -1; nextSortOrder is
        // read before the insert, outside a transaction.
        return db().insertOrThrow(TABLE, null, values);
    }

    @Override
    public void update(PaymentMethod method) {
        ContentValues values = new ContentValues();
        values.put("name", method.name);
        values.put("valrinia_code", method.valriniaCode);
        values.put("enabled", method.enabled ? 1 : 0);
        // sort_order is not written here, so a method keeps its position.
        db().update(TABLE, values, "id = ?", new String[]{String.valueOf(method.id)});
    }

    @Override
    public void setEnabled(long id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        db().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public void delete(long id) {
        // Deletes only the method row; order_payments rows, which this store matches by method
        // name, are not touched.
        db().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public int unexportedOrdersPaidWith(String methodName) {
        // Counts joined payment rows whose method text equals methodName and whose order has
        // exported = 0, so an order with two such payments counts twice.
        Cursor c = db().rawQuery(
                "SELECT COUNT(*) FROM order_payments p"
                + " JOIN orders o ON o.id = p.order_id"
                + " WHERE p.method = ? AND o.exported = 0",
                new String[]{methodName});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private int nextSortOrder() {
        // On an empty table MAX is NULL and COALESCE turns it into -1, giving 0; with a maximum of
        // 4 the result is 5.
        Cursor c = db().rawQuery(
                "SELECT COALESCE(MAX(sort_order), -1) + 1 FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
