/*
 * Defines the layout of the POS SQLite database as SQL statements run through execSQL. create lays
 * down every table and index on an empty database by calling the private create helpers in turn.
 * upgrade runs, in ascending order, each step whose version is above oldVersion. The steps mix
 * ALTER TABLE column additions with calls to the same create helpers, so a table that a later
 * version introduces is built the same way on both paths. VERSION is the version the upgrade steps
 * lead up to.
 */
package si.valrinia.POS_local.data.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the POS database and its version: {@link #create} builds a fresh
 * database, {@link #upgrade} brings an older one up to {@link #VERSION}.
 */
public final class Schema {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Schema() {}

    /** Current version of the on-disk structure. */
    public static final int VERSION = 17;

    /** Upgrades an existing database in place, {@code oldVersion}..{@link #VERSION}. */
    public static void upgrade(SQLiteDatabase db, int oldVersion) {
        // v2: local origin and overridden fields on articles, suppressed catalog rows.
        if (oldVersion < 2) {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given. The
            // default also fills every existing row, so all articles from before v2 read as origin
            // 'valrinia'.
            db.execSQL("ALTER TABLE articles ADD COLUMN origin TEXT NOT NULL DEFAULT 'valrinia'");
            // Each block runs for every database older than its version, so the blocks stack. A
            // database at version 5 runs the blocks for 6 through 17 in this order, and one
            // already at 17 runs none. Existing articles get an empty overridden_fields value.
            db.execSQL("ALTER TABLE articles ADD COLUMN overridden_fields TEXT NOT NULL DEFAULT ''");
            // The table did not exist before v2. It is built with the same helper create uses, so
            // both paths give it the same key and CHECK.
            createSuppressed(db);
        }
        // v3: hashed PIN and origin on operators; stored passwords are cleared.
        if (oldVersion < 3) {
            // No default, so every operator already present reads a NULL hash after this step.
            db.execSQL("ALTER TABLE operators ADD COLUMN password_hash TEXT");
            db.execSQL("ALTER TABLE operators ADD COLUMN origin TEXT NOT NULL DEFAULT 'valrinia'");
            // After this step, operators from before v3 have neither a password nor a hash stored.
            db.execSQL("UPDATE operators SET password = NULL");
        }
        // v4: local origin and overridden fields on partners.
        if (oldVersion < 4) {
            // Partners already present read as origin 'valrinia' with no overridden fields, like
            // articles in the v2 step.
            db.execSQL("ALTER TABLE partners ADD COLUMN origin TEXT NOT NULL DEFAULT 'valrinia'");
            db.execSQL("ALTER TABLE partners ADD COLUMN overridden_fields TEXT NOT NULL DEFAULT ''");
        }
        // v5: plain-text PIN on operators, beside password_hash.
        if (oldVersion < 5) {
            // The v17 step updates this column, so it must exist first. For a database older than
            // 5, this block adds it earlier in the same run.
            db.execSQL("ALTER TABLE operators ADD COLUMN password_clear TEXT");
        }
        // v6: printed copies of orders.
        if (oldVersion < 6) {
            // Only the table and its order_id index are created; no rows are added for copies
            // printed before v6.
            createOrderCopies(db);
        }
        // v7: partners can be deactivated.
        if (oldVersion < 7) {
            // With default 0, every partner already present reads as active.
            db.execSQL("ALTER TABLE partners ADD COLUMN deactivated INTEGER NOT NULL DEFAULT 0");
        }
        // v8: per-operator restrictions.
        if (oldVersion < 8) {
            // Creates the restrictions table empty, so no operator carries a restriction after the
            // upgrade.
            createOperatorRestrictions(db);
        }
        // v9: unit of measure on articles and on order items.
        if (oldVersion < 9) {
            // Articles and order items already present read a NULL unit.
            db.execSQL("ALTER TABLE articles ADD COLUMN unit TEXT");
            db.execSQL("ALTER TABLE order_items ADD COLUMN unit TEXT");
        }
        // v10: payment methods.
        if (oldVersion < 10) {
            // The helper only creates the table, so the payment_methods table starts empty here
            // and on a fresh database alike.
            createPaymentMethods(db);
        }
        // v11: catalog categories.
        if (oldVersion < 11) {
            // One call creates five tables: categories, category_articles and the three
            // bookkeeping tables.
            createCategories(db);
        }
        // v12: premise registrations and document header/footer texts.
        if (oldVersion < 12) {
            // Both tables start empty; no registration or document text is filled in by the
            // upgrade.
            createPremiseRegistrations(db);
            createDocumentTexts(db);
        }
        // v13: price lists, and the price source of each order item.
        if (oldVersion < 13) {
            // The helper builds price_lists with every column and also the bundles table. For
            // example, oldVersion 12 gets everything here, and the ==13, 13/14 and 13..15 blocks
            // below all stay false. oldVersion 14 skips this block and runs only the time/weekday
            // additions and the bundles table.
            createPriceLists(db);
            // Order items already present read NULL in all four price columns. A NULL price_source
            // also satisfies the CHECK that fresh databases declare, since a CHECK that evaluates
            // to NULL passes in SQLite.
            db.execSQL("ALTER TABLE order_items ADD COLUMN catalogue_price_cents INTEGER");
            db.execSQL("ALTER TABLE order_items ADD COLUMN price_source TEXT");
            db.execSQL("ALTER TABLE order_items ADD COLUMN price_list_id TEXT");
            db.execSQL("ALTER TABLE order_items ADD COLUMN price_list_name TEXT");
        }
        // Price lists created before v13 already come with every later column and
        // the bundles table; only those created at v13..v15 need the additions.
        if (oldVersion == 13) {
            // Only a database at exactly 13 lacks all_buyers. Lists created at 14 or 15 already
            // have it, and adding it again would fail on a duplicate column.
            db.execSQL("ALTER TABLE price_lists ADD COLUMN all_buyers INTEGER NOT NULL DEFAULT 0");
        }
        // Version 15 already has these three columns, so it is left out here. With weekdays
        // defaulting to 0, lists already present read a weekday mask of 0.
        if (oldVersion == 13 || oldVersion == 14) {
            db.execSQL("ALTER TABLE price_lists ADD COLUMN time_from TEXT");
            db.execSQL("ALTER TABLE price_lists ADD COLUMN time_to TEXT");
            db.execSQL("ALTER TABLE price_lists ADD COLUMN weekdays INTEGER NOT NULL DEFAULT 0");
        }
        // True only for 13, 14 and 15. Older databases got the bundles table through
        // createPriceLists in the v13 block, and 16 already has it.
        if (oldVersion >= 13 && oldVersion < 16) {
            createPriceListBundles(db);
        }
        // v17: PINs that earlier versions kept in plain text are cleared; only the hash stays.
        if (oldVersion < 17) {
            // Runs for every database older than 17, including those that received the column in
            // the v5 block of this same run. Afterwards password_clear is NULL on every operator
            // row.
            db.execSQL("UPDATE operators SET password_clear = NULL");
        }
    }

    /** Builds the complete schema on a fresh, empty database. */
    public static void create(SQLiteDatabase db) {
        // Tables are created in an order where each table named in a REFERENCES clause already
        // exists: z_reports, partners and operators come before orders, and orders before its
        // child tables. price_list_bundles is built inside createPriceLists, so create does not
        // call createPriceListBundles itself.
        createMeta(db);
        createArticles(db);
        createSuppressed(db);
        createPartners(db);
        createOperators(db);
        createOperatorRestrictions(db);
        createZReports(db);
        createOrders(db);
        createOrderItems(db);
        createOrderPayments(db);
        createOrderTax(db);
        createOrderSignatures(db);
        createOrderCopies(db);
        createPaymentMethods(db);
        createCategories(db);
        createPremiseRegistrations(db);
        createDocumentTexts(db);
        createPriceLists(db);
    }

    private static void createMeta(SQLiteDatabase db) {
        // Key/value text pairs. Because key is the primary key, a second insert of the same key
        // conflicts instead of adding a row.
        db.execSQL("CREATE TABLE meta("
            + "key TEXT PRIMARY KEY,"
            + "value TEXT"
            + ")");
    }

    private static void createArticles(SQLiteDatabase db) {
        // id is the local row key. code, barcode and ord are indexed but not unique, so the schema
        // itself lets two articles share a code or barcode. origin accepts only 'valrinia' and
        // 'local'; any other value makes the insert or update fail.
        db.execSQL("CREATE TABLE articles("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "ord INTEGER NOT NULL,"
            + "code TEXT NOT NULL,"
            + "name TEXT,"
            + "price TEXT,"
            + "barcode TEXT,"
            + "tax_rate TEXT,"
            + "razvrstitev TEXT,"
            + "unit TEXT,"
            + "has_price INTEGER NOT NULL DEFAULT 0,"
            + "origin TEXT NOT NULL DEFAULT 'valrinia' CHECK(origin IN ('valrinia','local')),"
            + "overridden_fields TEXT NOT NULL DEFAULT ''"
            + ")");
        db.execSQL("CREATE INDEX idx_articles_code ON articles(code)");
        db.execSQL("CREATE INDEX idx_articles_barcode ON articles(barcode)");
        db.execSQL("CREATE INDEX idx_articles_ord ON articles(ord)");
    }

    // Catalog rows (articles, partners, operators) suppressed by code, one key per kind.
    private static void createSuppressed(SQLiteDatabase db) {
        // The primary key allows the same code once per kind. Suppressing article X and partner X
        // gives two rows, while a second row for article X conflicts.
        db.execSQL("CREATE TABLE suppressed("
            + "kind TEXT NOT NULL CHECK(kind IN ('article','partner','operator')),"
            + "code TEXT NOT NULL,"
            + "suppressed_at TEXT NOT NULL,"
            + "PRIMARY KEY(kind, code)"
            + ")");
    }

    private static void createPartners(SQLiteDatabase db) {
        // vat_liable and deactivated are 0/1 flags defaulting to 0, so a partner inserted without
        // them is not VAT-liable and is active.
        db.execSQL("CREATE TABLE partners("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "ord INTEGER NOT NULL,"
            + "code TEXT NOT NULL,"
            + "name TEXT,"
            + "street TEXT,"
            + "post_code TEXT,"
            + "city TEXT,"
            + "phone TEXT,"
            + "fax TEXT,"
            + "contact TEXT,"
            + "email TEXT,"
            + "vat_id TEXT,"
            + "tax_number TEXT,"
            + "vat_liable INTEGER NOT NULL DEFAULT 0,"
            + "registration_number TEXT,"
            + "eslog_exchange TEXT,"
            + "eslog_barcodes TEXT,"
            // Same origin columns as on articles.
            + "origin TEXT NOT NULL DEFAULT 'valrinia' CHECK(origin IN ('valrinia','local')),"
            + "overridden_fields TEXT NOT NULL DEFAULT '',"
            + "deactivated INTEGER NOT NULL DEFAULT 0"
            + ")");
        db.execSQL("CREATE INDEX idx_partners_code ON partners(code)");
        db.execSQL("CREATE INDEX idx_partners_ord ON partners(ord)");
    }

    private static void createOperators(SQLiteDatabase db) {
        // Neither username nor tax_number has a unique index, so the schema does not stop two
        // operators sharing one. Both PIN columns are nullable.
        db.execSQL("CREATE TABLE operators("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "ord INTEGER NOT NULL,"
            + "username TEXT NOT NULL,"
            + "name TEXT,"
            + "deactivated INTEGER NOT NULL DEFAULT 0,"
            + "password_hash TEXT,"
            + "password_clear TEXT,"
            + "tax_number TEXT,"
            + "is_admin INTEGER NOT NULL DEFAULT 0,"
            + "origin TEXT NOT NULL DEFAULT 'valrinia' CHECK(origin IN ('valrinia','local'))"
            + ")");
        db.execSQL("CREATE INDEX idx_operators_username ON operators(username)");
        db.execSQL("CREATE INDEX idx_operators_tax ON operators(tax_number)");
    }

    private static void createOperatorRestrictions(SQLiteDatabase db)
    {
        // The primary key stops the same permission being listed twice for one operator. ON DELETE
        // CASCADE removes an operator's restrictions with the operator only while SQLite
        // foreign-key enforcement is on for the connection.
        db.execSQL("CREATE TABLE operator_restrictions("
            + "operator_id INTEGER NOT NULL REFERENCES operators(id) ON DELETE CASCADE,"
            + "permission TEXT NOT NULL,"
            + "PRIMARY KEY (operator_id, permission)"
            + ")");
    }

    // Z reports are numbered per business year.
    private static void createZReports(SQLiteDatabase db) {
        // exported is a 0/1 flag starting at 0. Orders point at a report through
        // orders.z_report_id rather than the report listing them.
        db.execSQL("CREATE TABLE z_reports("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "number INTEGER NOT NULL,"
            + "issued_at TEXT NOT NULL,"
            + "exported INTEGER NOT NULL DEFAULT 0,"
            + "business_year INTEGER NOT NULL"
            + ")");
        // Number 1 may recur in each business year, but the unique index rejects it twice within
        // one year.
        db.execSQL("CREATE UNIQUE INDEX idx_z_reports_number ON z_reports(business_year, number)");
        db.execSQL("CREATE INDEX idx_z_reports_issued ON z_reports(issued_at)");
    }

    // Orders are numbered per document type and business year.
    private static void createOrders(SQLiteDatabase db) {
        // document_type accepts only 'racun' and 'dobavnica'. Amounts are integer cents with
        // currency defaulting to 'EUR'. storno_of_order_id points back into this same table.
        // z_report_id stays NULL until a Z report claims the order.
        db.execSQL("CREATE TABLE orders("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "document_type TEXT NOT NULL CHECK(document_type IN ('racun','dobavnica')),"
            + "number INTEGER NOT NULL,"
            + "business_year INTEGER NOT NULL,"
            + "issued_at TEXT NOT NULL,"
            + "table_name TEXT,"
            + "exported INTEGER NOT NULL DEFAULT 0,"
            + "z_report_id INTEGER REFERENCES z_reports(id),"
            + "copy_number INTEGER NOT NULL DEFAULT 0,"
            + "comment TEXT,"
            + "total_cents INTEGER NOT NULL,"
            + "currency TEXT NOT NULL DEFAULT 'EUR',"
            + "is_storno INTEGER NOT NULL DEFAULT 0,"
            + "is_stornoed INTEGER NOT NULL DEFAULT 0,"
            + "storno_of_number INTEGER,"
            + "storno_of_order_id INTEGER REFERENCES orders(id),"
            + "partner_id INTEGER REFERENCES partners(id),"
            + "buyer_code TEXT,"
            + "buyer_name TEXT,"
            + "buyer_tax_number TEXT,"
            + "operator_id INTEGER REFERENCES operators(id),"
            + "issuer_username TEXT,"
            + "issuer_tax_number TEXT,"
            + "intro_text TEXT,"
            + "intro_tax_number TEXT,"
            + "is_si INTEGER NOT NULL DEFAULT 0,"
            + "company_tax_number TEXT,"
            + "business_premise_id TEXT,"
            + "electronic_device_id TEXT,"
            + "zoi TEXT,"
            + "eor TEXT,"
            + "message_id TEXT,"
            + "numbering_structure TEXT,"
            + "sent_at TEXT,"
            + "fiscalized_at TEXT,"
            + "fiscal_error TEXT,"
            + "elly_slip TEXT NOT NULL DEFAULT ''"
            + ")");
        // Within one year, racun 7 and dobavnica 7 may both exist, but a second racun 7 is
        // rejected by this index.
        db.execSQL("CREATE UNIQUE INDEX idx_orders_number ON orders(document_type, business_year, number)");
        db.execSQL("CREATE INDEX idx_orders_issued_at ON orders(issued_at)");
        db.execSQL("CREATE INDEX idx_orders_exported ON orders(exported)");
        db.execSQL("CREATE INDEX idx_orders_year ON orders(business_year)");
        // Serves the z_report_id filters that the Z-report store runs on orders.
        db.execSQL("CREATE INDEX idx_orders_z_report ON orders(z_report_id)");
        db.execSQL("CREATE INDEX idx_orders_zoi ON orders(zoi)");
        db.execSQL("CREATE INDEX idx_orders_eor ON orders(eor)");
        db.execSQL("CREATE INDEX idx_orders_storno_ref ON orders(storno_of_order_id)");
        db.execSQL("CREATE INDEX idx_orders_partner ON orders(partner_id)");
        db.execSQL("CREATE INDEX idx_orders_operator ON orders(operator_id)");
    }

    private static void createOrderItems(SQLiteDatabase db) {
        // Money columns hold integer cents, while quantity, tax_rate and discount_pct are REAL.
        // Rows cascade away with their order when foreign keys are enforced. A NULL price_source
        // passes its CHECK; any value outside the four listed is rejected.
        db.execSQL("CREATE TABLE order_items("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "order_id INTEGER NOT NULL REFERENCES orders(id) ON DELETE CASCADE,"
            + "sort_order INTEGER NOT NULL,"
            // `kind` tells sold items from separator lines.
            + "kind TEXT NOT NULL DEFAULT 'item' CHECK(kind IN ('item','separator')),"
            + "article_code TEXT,"
            + "name TEXT,"
            + "unit_price_cents INTEGER,"
            + "barcode TEXT,"
            + "tax_rate REAL,"
            + "classification TEXT,"
            + "unit TEXT,"
            + "quantity REAL DEFAULT 1,"
            + "comment TEXT,"
            + "discount_pct REAL DEFAULT 0,"
            + "line_total_cents INTEGER,"
            + "catalogue_price_cents INTEGER,"
            + "price_source TEXT CHECK(price_source IN ('catalogue','price_list','promotion','manual')),"
            + "price_list_id TEXT,"
            + "price_list_name TEXT"
            + ")");
        db.execSQL("CREATE INDEX idx_order_items_order ON order_items(order_id)");
        db.execSQL("CREATE INDEX idx_order_items_barcode ON order_items(barcode)");
    }

    private static void createOrderPayments(SQLiteDatabase db) {
        // An order may have several payment rows. sort_order keeps their sequence and defaults to
        // 0.
        db.execSQL("CREATE TABLE order_payments("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "order_id INTEGER NOT NULL REFERENCES orders(id) ON DELETE CASCADE,"
            + "method TEXT NOT NULL,"
            + "amount_cents INTEGER NOT NULL,"
            + "paid_at TEXT,"
            + "sort_order INTEGER NOT NULL DEFAULT 0"
            + ")");
        db.execSQL("CREATE INDEX idx_order_payments_order ON order_payments(order_id)");
        db.execSQL("CREATE INDEX idx_order_payments_method ON order_payments(method)");
    }

    private static void createPaymentMethods(SQLiteDatabase db) {
        // name is UNIQUE, so a second method with the same name is rejected. New methods are
        // enabled (1) unless stated otherwise.
        db.execSQL("CREATE TABLE payment_methods("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "name TEXT NOT NULL UNIQUE,"
            + "valrinia_code TEXT NOT NULL,"
            + "enabled INTEGER NOT NULL DEFAULT 1,"
            + "sort_order INTEGER NOT NULL DEFAULT 0"
            + ")");
    }

    // Categories, their article placements, pending deletions and the article
    // codes already seen.
    private static void createCategories(SQLiteDatabase db) {
        // Category ids are text keys. name, color and server_key default to '', so a category
        // needs only id and sort_order.
        db.execSQL("CREATE TABLE categories("
            + "id TEXT PRIMARY KEY,"
            + "server_key TEXT NOT NULL DEFAULT '',"
            + "name TEXT NOT NULL DEFAULT '',"
            + "color TEXT NOT NULL DEFAULT '',"
            + "hidden INTEGER NOT NULL DEFAULT 0,"
            + "n_col INTEGER NOT NULL DEFAULT 0,"
            + "sort_order INTEGER NOT NULL"
            + ")");
        // Keyed by (category_id, sort_order), so each position holds one article while the same
        // article code may sit at two positions in one category.
        db.execSQL("CREATE TABLE category_articles("
            + "category_id TEXT NOT NULL REFERENCES categories(id) ON DELETE CASCADE,"
            + "sort_order INTEGER NOT NULL,"
            + "article_code TEXT NOT NULL,"
            + "label TEXT NOT NULL DEFAULT '',"
            + "hidden INTEGER NOT NULL DEFAULT 0,"
            + "PRIMARY KEY(category_id, sort_order)"
            + ")");
        db.execSQL("CREATE TABLE deleted_categories(server_key TEXT PRIMARY KEY)");
        // Keyed by the pair, so a category/article pair is recorded at most once.
        db.execSQL("CREATE TABLE deleted_category_articles("
            + "category_id TEXT NOT NULL,"
            + "article_code TEXT NOT NULL,"
            + "PRIMARY KEY(category_id, article_code)"
            + ")");
        db.execSQL("CREATE TABLE category_known_articles(article_code TEXT PRIMARY KEY)");
    }

    private static void createPremiseRegistrations(SQLiteDatabase db) {
        // Nothing here is unique beyond id, so repeated registrations of the same premise and
        // device keep separate rows. premise_type accepts '' besides 'A', 'B' and 'C'. origin
        // defaults to 'device'; only 'restored' and 'migrated' are other accepted values.
        db.execSQL("CREATE TABLE premise_registrations("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "tax_number TEXT NOT NULL,"
            + "business_premise_id TEXT NOT NULL,"
            + "electronic_device_id TEXT NOT NULL,"
            + "vat_liable INTEGER NOT NULL DEFAULT 0,"
            + "premise_type TEXT NOT NULL DEFAULT '' CHECK(premise_type IN ('','A','B','C')),"
            // 0 means the number is absent.
            + "cadastral_number INTEGER NOT NULL DEFAULT 0,"
            + "building_number INTEGER NOT NULL DEFAULT 0,"
            + "building_section_number INTEGER NOT NULL DEFAULT 0,"
            + "street TEXT NOT NULL DEFAULT '',"
            + "house_number TEXT NOT NULL DEFAULT '',"
            + "house_number_additional TEXT NOT NULL DEFAULT '',"
            + "community TEXT NOT NULL DEFAULT '',"
            + "city TEXT NOT NULL DEFAULT '',"
            + "postal_code TEXT NOT NULL DEFAULT '',"
            + "validity_from TEXT,"
            + "sent_at TEXT,"
            + "accepted_at TEXT,"
            + "is_closure INTEGER NOT NULL DEFAULT 0,"
            + "origin TEXT NOT NULL DEFAULT 'device' CHECK(origin IN ('device','restored','migrated'))"
            + ")");
    }

    // Header and footer texts of printed documents, told apart by `kind`.
    private static void createDocumentTexts(SQLiteDatabase db) {
        // The primary key allows one value per field within a kind, so the same field name can
        // appear once in the header and once in the footer.
        db.execSQL("CREATE TABLE document_texts("
            + "kind TEXT NOT NULL CHECK(kind IN ('header','footer')),"
            + "field TEXT NOT NULL,"
            + "value TEXT NOT NULL DEFAULT '',"
            + "sort_order INTEGER NOT NULL DEFAULT 0,"
            + "PRIMARY KEY(kind, field)"
            + ")");
    }

    // Price lists, their items, the partners they apply to, and their bundles.
    private static void createPriceLists(SQLiteDatabase db) {
        // Lists are keyed by a text id. all_buyers and weekdays default to 0 and enabled defaults
        // to 1, so a new list is active unless disabled.
        db.execSQL("CREATE TABLE price_lists("
            + "id TEXT PRIMARY KEY,"
            + "name TEXT NOT NULL,"
            + "enabled INTEGER NOT NULL DEFAULT 1,"
            + "all_buyers INTEGER NOT NULL DEFAULT 0,"
            + "valid_from TEXT,"
            + "valid_to TEXT,"
            + "time_from TEXT,"
            + "time_to TEXT,"
            + "weekdays INTEGER NOT NULL DEFAULT 0,"
            + "sort_order INTEGER NOT NULL DEFAULT 0"
            + ")");
        // For example, discount_pct 10 with price_cents NULL passes, while both set or both NULL
        // fail the inequality CHECK. UNIQUE allows one rule per scope and target within a list.
        db.execSQL("CREATE TABLE price_list_items("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "price_list_id TEXT NOT NULL REFERENCES price_lists(id) ON DELETE CASCADE,"
            + "scope TEXT NOT NULL CHECK(scope IN ('all','category','article')),"
            + "target TEXT NOT NULL DEFAULT '',"
            // Exactly one of discount_pct and price_cents is set.
            + "discount_pct INTEGER CHECK(discount_pct BETWEEN 0 AND 100),"
            + "price_cents INTEGER CHECK(price_cents >= 0),"
            + "CHECK((discount_pct IS NULL) <> (price_cents IS NULL)),"
            + "UNIQUE(price_list_id, scope, target)"
            + ")");
        // Each partner has at most one price list.
        db.execSQL("CREATE TABLE partner_price_lists("
            + "partner_code TEXT PRIMARY KEY,"
            + "price_list_id TEXT NOT NULL REFERENCES price_lists(id) ON DELETE CASCADE"
            + ")");
        // Called here so a fresh database and any upgrade through the v13 block get the bundles
        // table together with price_lists.
        createPriceListBundles(db);
    }

    // Bundles on a price list: pay for pay_qty, get free_qty free.
    private static void createPriceListBundles(SQLiteDatabase db) {
        // Both quantities must be at least 1, so pay 2 get 1 free is allowed while a free_qty of 0
        // is rejected. UNIQUE allows one bundle per scope and target within a list.
        db.execSQL("CREATE TABLE price_list_bundles("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "price_list_id TEXT NOT NULL REFERENCES price_lists(id) ON DELETE CASCADE,"
            + "scope TEXT NOT NULL CHECK(scope IN ('all','category','article')),"
            + "target TEXT NOT NULL DEFAULT '',"
            + "pay_qty INTEGER NOT NULL CHECK(pay_qty >= 1),"
            + "free_qty INTEGER NOT NULL CHECK(free_qty >= 1),"
            + "UNIQUE(price_list_id, scope, target)"
            + ")");
    }

    // Tax totals of an order, one row per tax kind and rate.
    private static void createOrderTax(SQLiteDatabase db) {
        // Amounts are integer cents and the rate is REAL. kind accepts NULL as well as the three
        // listed values.
        db.execSQL("CREATE TABLE order_tax("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "order_id INTEGER NOT NULL REFERENCES orders(id) ON DELETE CASCADE,"
            + "kind TEXT CHECK(kind IN ('VAT','FlatRate','Other')),"
            + "tax_rate REAL,"
            + "taxable_cents INTEGER,"
            + "tax_cents INTEGER"
            + ")");
        db.execSQL("CREATE INDEX idx_order_tax_order ON order_tax(order_id)");
    }

    // At most one signature image per order, kept apart from the orders table.
    private static void createOrderSignatures(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE order_signatures("
            + "order_id INTEGER PRIMARY KEY REFERENCES orders(id) ON DELETE CASCADE,"
            + "image BLOB NOT NULL"
            + ")");
    }

    // One row per printed copy of an order.
    private static void createOrderCopies(SQLiteDatabase db) {
        // Rows cascade away with their order; the index on order_id serves lookups of an order's
        // copies.
        db.execSQL("CREATE TABLE order_copies("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "order_id INTEGER NOT NULL REFERENCES orders(id) ON DELETE CASCADE,"
            + "copy_number INTEGER NOT NULL,"
            + "printed_at TEXT NOT NULL"
            + ")");
        db.execSQL("CREATE INDEX idx_order_copies_order ON order_copies(order_id)");
    }
}
