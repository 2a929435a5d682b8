/*
 * Stores price lists across four tables: the lists themselves, their price rules, their bundle
 * rules and their partner links. replaceAll empties all four tables and rewrites them inside one
 * transaction. loadAll first reads the lists into a map keyed by id, then attaches the rows of
 * each child table by price_list_id and drops rows whose list is absent. The sort_order written by
 * replaceAll is each list's position among the stored lists, so loadAll returns them in the order
 * they were saved.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceRule;

class PriceListStoreSql implements PriceListStore {

    private static final String LISTS = "price_lists";
    private static final String ITEMS = "price_list_items";
    private static final String BUNDLES = "price_list_bundles";
    private static final String PARTNERS = "partner_price_lists";

    private final Database database;

    PriceListStoreSql(Context ctx) {
        database = Database.get(ctx);
    }

    private SQLiteDatabase db() {
        return database.writable();
    }

    @Override
    public List<PriceList> loadAll() {
        // Keep stored order (sort_order) while indexing by id for joins.
        Map<String, PriceList> byId = new LinkedHashMap<String, PriceList>();
        // replaceAll gives every list a distinct sort_order, so the name order only decides
        // between rows that carry the same order value.
        Cursor c = db().query(LISTS,
                new String[] {"id", "name", "enabled", "valid_from", "valid_to",
                        "all_buyers", "time_from", "time_to", "weekdays"},
                null, null, null, null, "sort_order ASC, name ASC");
        try {
            while (c.moveToNext()) {
                PriceList pl = new PriceList(c.getString(0), c.getString(1));
                pl.enabled = c.getInt(2) != 0;
                // A NULL written by putOptional for a missing or empty value comes back as "", so
                // an empty field survives a save and load unchanged.
                pl.validFrom = c.isNull(3) ? "" : c.getString(3);
                pl.validTo = c.isNull(4) ? "" : c.getString(4);
                pl.allBuyers = c.getInt(5) != 0;
                pl.timeFrom = c.isNull(6) ? "" : c.getString(6);
                pl.timeTo = c.isNull(7) ? "" : c.getString(7);
                pl.weekdays = c.getInt(8);
                byId.put(pl.id, pl);
            }
        } finally {
            c.close();
        }

        // Ordering by id returns the rules in insertion order, which is the order of the list's
        // rules after insertRules removed duplicates.
        Cursor items = db().query(ITEMS,
                new String[] {"price_list_id", "scope", "target",
                        "discount_pct", "price_cents"},
                null, null, null, null, "id ASC");
        try {
            while (items.moveToNext()) {
                PriceList pl = byId.get(items.getString(0));
                // Rows pointing at a list id that was not loaded are skipped rather than failing
                // the load.
                if (pl == null) {
                    continue;
                }
                PriceRule rule = new PriceRule();
                rule.scope = items.getString(1);
                rule.target = items.getString(2);
                // insertRules writes only one of these two columns. For example, a fixed-price
                // rule saved with 250 cents loads with priceCents 250 and discountPct null.
                rule.discountPct = items.isNull(3) ? null : items.getInt(3);
                rule.priceCents = items.isNull(4) ? null : items.getLong(4);
                pl.rules().add(rule);
            }
        } finally {
            items.close();
        }

        Cursor bundles = db().query(BUNDLES,
                new String[] {"price_list_id", "scope", "target",
                        "pay_qty", "free_qty"},
                null, null, null, null, "id ASC");
        try {
            while (bundles.moveToNext()) {
                PriceList pl = byId.get(bundles.getString(0));
                if (pl == null) {
                    continue;
                }
                pl.bundles().add(BundleRule.of(bundles.getString(1),
                        bundles.getString(2), bundles.getInt(3),
                        bundles.getInt(4)));
            }
        } finally {
            bundles.close();
        }

        // Sorting by partner_code means each list's partnerCodes come back alphabetical, not in
        // the order they were saved.
        Cursor partners = db().query(PARTNERS,
                new String[] {"partner_code", "price_list_id"},
                null, null, null, null, "partner_code ASC");
        try {
            while (partners.moveToNext()) {
                PriceList pl = byId.get(partners.getString(1));
                if (pl != null) {
                    pl.partnerCodes().add(partners.getString(0));
                }
            }
        } finally {
            partners.close();
        }

        return new ArrayList<PriceList>(byId.values());
    }

    @Override
    public void replaceAll(List<PriceList> lists) {
        SQLiteDatabase db = db();
        // If any insert throws, setTransactionSuccessful is never reached and endTransaction rolls
        // back. The deletes are undone too, so the previous lists remain and the exception reaches
        // the caller.
        db.beginTransaction();
        try {
            // Children first.
            db.delete(PARTNERS, null, null);
            db.delete(BUNDLES, null, null);
            db.delete(ITEMS, null, null);
            db.delete(LISTS, null, null);
            // The counter advances only for lists that are actually inserted. For example, for the
            // input [A, null, B], A gets order 0 and B gets order 1.
            int order = 0;
            // The set is shared by the whole loop, so a partner code claimed by an earlier list is
            // dropped from every later list.
            Set<String> assignedPartners = new HashSet<String>();
            for (PriceList pl : lists) {
                if (pl == null || pl.id == null || pl.id.isEmpty()) {
                    continue;
                }
                insertList(db, pl, order++);
                insertRules(db, pl);
                insertBundles(db, pl);
                // Lists for all buyers get no partner rows, so any partner codes they carry are
                // not stored and load back as empty.
                if (!pl.allBuyers) {
                    insertPartners(db, pl, assignedPartners);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertList(SQLiteDatabase db, PriceList pl, int order) {
        ContentValues cv = new ContentValues();
        cv.put("id", pl.id);
        cv.put("name", pl.name == null ? "" : pl.name);
        cv.put("enabled", pl.enabled ? 1 : 0);
        cv.put("all_buyers", pl.allBuyers ? 1 : 0);
        // Empty accessor results are stored as NULL through putOptional rather than as empty
        // strings.
        putOptional(cv, "valid_from", pl.validFrom());
        putOptional(cv, "valid_to", pl.validTo());
        putOptional(cv, "time_from", pl.timeFrom());
        putOptional(cv, "time_to", pl.timeTo());
        cv.put("weekdays", pl.weekdays);
        cv.put("sort_order", order);
        db.insertOrThrow(LISTS, null, cv);
    }

    private void insertRules(SQLiteDatabase db, PriceList pl) {
        // The first occurrence of a (scope, target) key wins; later
        // duplicates are skipped.
        Set<String> seen = new HashSet<String>();
        for (PriceRule rule : pl.rules()) {
            if (rule == null || !rule.isValid()) {
                continue;
            }
            // For the "all" scope the target is forced to "", so every "all" rule in a list shares
            // one key. For example, targets "x" and "y" both become "all\n", and only the first
            // rule is kept.
            String target = "all".equals(rule.scope) ? "" : rule.target();
            if (!seen.add(rule.scope + "\n" + target)) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("price_list_id", pl.id);
            cv.put("scope", rule.scope);
            cv.put("target", target);
            // Fixed-price rules store only price_cents and all others store only discount_pct,
            // leaving the other column NULL.
            if (rule.isFixedPrice()) {
                cv.put("price_cents", rule.priceCents);
            } else {
                cv.put("discount_pct", rule.discountPct);
            }
            db.insertOrThrow(ITEMS, null, cv);
        }
    }

    private void insertBundles(SQLiteDatabase db, PriceList pl) {
        Set<String> seen = new HashSet<String>();
        for (BundleRule rule : pl.bundles()) {
            if (rule == null || !rule.isValid()) {
                continue;
            }
            // Bundles use the same first-wins deduplication by scope and target as insertRules,
            // including collapsing every "all" bundle to one.
            String target = "all".equals(rule.scope) ? "" : rule.target();
            if (!seen.add(rule.scope + "\n" + target)) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("price_list_id", pl.id);
            cv.put("scope", rule.scope);
            cv.put("target", target);
            cv.put("pay_qty", rule.payQty);
            cv.put("free_qty", rule.freeQty);
            db.insertOrThrow(BUNDLES, null, cv);
        }
    }

    private void insertPartners(SQLiteDatabase db, PriceList pl,
                                Set<String> assigned) {
        // A partner is linked only to the first list that claims it.
        for (String code : pl.partnerCodes()) {
            // Null and blank codes are skipped before reaching the set. The trimmed code is used
            // both as the key and as the stored value, so " A1" and "A1" count as one partner.
            if (code == null || code.trim().isEmpty()
                    || !assigned.add(code.trim())) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("partner_code", code.trim());
            cv.put("price_list_id", pl.id);
            db.insertOrThrow(PARTNERS, null, cv);
        }
    }

    private static void putOptional(ContentValues cv, String column,
                                    String value) {
        // Both null and "" are stored as SQL NULL, so the two cannot be told apart after a reload.
        if (value == null || value.isEmpty()) {
            cv.putNull(column);
        } else {
            cv.put(column, value);
        }
    }
}
