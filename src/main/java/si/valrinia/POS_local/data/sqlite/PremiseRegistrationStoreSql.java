/*
 * Keeps the history of premise registrations and closures as rows of one SQLite table. Rows are
 * only ever appended through record, and all reads go through the shared query helper. latest and
 * latestClosure split the rows on the is_closure flag and take the highest id, so "latest" means
 * the row inserted last, not the one with the newest validity or acceptance time. Rows are mapped
 * by column position, so COLUMNS and read must stay in step.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class PremiseRegistrationStoreSql implements PremiseRegistrationStore {

    private static final String TABLE = "premise_registrations";
    /**
     * The position of each name here is the index read uses, such as id at 0 and origin at 19, so
     * adding or reordering a column means updating every getter index in read.
     */
    private static final String[] COLUMNS = {
            "id", "tax_number", "business_premise_id", "electronic_device_id", "vat_liable",
            "premise_type", "cadastral_number", "building_number", "building_section_number",
            "street", "house_number", "house_number_additional", "community", "city",
            "postal_code", "validity_from", "sent_at", "accepted_at", "is_closure", "origin"
    };

    private final Database database;

    PremiseRegistrationStoreSql(Context ctx) {
        database = Database.get(ctx);
    }

    private SQLiteDatabase db() {
        return database.writable();
    }

    @Override
    public List<PremiseRegistration> history() {
        return query(null, "id ASC");
    }

    @Override
    public PremiseRegistration latest() {
        // Every non-closure row is loaded and sorted by id descending, and only the first is kept.
        // The row appended most recently wins even if another row has a later validity_from or
        // accepted_at.
        List<PremiseRegistration> rows = query("is_closure = 0", "id DESC");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public PremiseRegistration latestClosure() {
        List<PremiseRegistration> rows = query("is_closure = 1", "id DESC");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public long record(PremiseRegistration r) {
        ContentValues cv = new ContentValues();
        cv.put("tax_number", r.taxNumber);
        cv.put("business_premise_id", r.businessPremiseId);
        cv.put("electronic_device_id", r.electronicDeviceId);
        // Booleans are stored as 1 or 0, and read treats any non-zero value as true.
        cv.put("vat_liable", r.vatLiable ? 1 : 0);
        cv.put("premise_type", r.premiseType);
        cv.put("cadastral_number", r.cadastralNumber);
        cv.put("building_number", r.buildingNumber);
        cv.put("building_section_number", r.buildingSectionNumber);
        cv.put("street", r.street);
        cv.put("house_number", r.houseNumber);
        cv.put("house_number_additional", r.houseNumberAdditional);
        cv.put("community", r.community);
        cv.put("city", r.city);
        cv.put("postal_code", r.postalCode);
        cv.put("validity_from", r.validityFrom);
        cv.put("sent_at", r.sentAt);
        // A missing acceptance time becomes the current local time in the form year-month-day
        // hour:minute:second. Locale.US keeps the digits ASCII whatever the device language is.
        cv.put("accepted_at", r.acceptedAt == null ? now() : r.acceptedAt);
        cv.put("is_closure", r.closure ? 1 : 0);
        cv.put("origin", r.origin);
        // insertOrThrow throws an SQLException when the insert fails instead of returning -1, so
        // the value returned is always the new row id.
        return db().insertOrThrow(TABLE, null, cv);
    }

    private List<PremiseRegistration> query(String where, String order) {
        List<PremiseRegistration> out = new ArrayList<PremiseRegistration>();
        // The where string is passed literally with no bound arguments. A null where, as used by
        // history, selects every row.
        Cursor c = db().query(TABLE, COLUMNS, where, null, null, null, order);
        try {
            while (c.moveToNext()) {
                out.add(read(c));
            }
        } finally {
            // The cursor is closed in finally, so it is released even when read throws partway
            // through.
            c.close();
        }
        return out;
    }

    private static PremiseRegistration read(Cursor c) {
        PremiseRegistration r = new PremiseRegistration();
        r.id = c.getLong(0);
        r.taxNumber = c.getString(1);
        r.businessPremiseId = c.getString(2);
        r.electronicDeviceId = c.getString(3);
        r.vatLiable = c.getInt(4) != 0;
        r.premiseType = c.getString(5);
        r.cadastralNumber = c.getInt(6);
        r.buildingNumber = c.getInt(7);
        r.buildingSectionNumber = c.getInt(8);
        r.street = c.getString(9);
        r.houseNumber = c.getString(10);
        r.houseNumberAdditional = c.getString(11);
        r.community = c.getString(12);
        r.city = c.getString(13);
        r.postalCode = c.getString(14);
        // The optional timestamps keep SQL NULL as Java null rather than an empty string, which
        // matches how record writes them.
        r.validityFrom = c.isNull(15) ? null : c.getString(15);
        r.sentAt = c.isNull(16) ? null : c.getString(16);
        r.acceptedAt = c.isNull(17) ? null : c.getString(17);
        r.closure = c.getInt(18) != 0;
        r.origin = c.getString(19);
        return r;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
