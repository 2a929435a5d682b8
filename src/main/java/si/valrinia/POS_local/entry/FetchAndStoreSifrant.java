/*
 * Downloads the operator list and the paged article and customer lists through a data accessor,
 * caches the raw text in persistent strings, copies it into SQLite tables, and builds the
 * in-memory DllData lists from those tables. An import runs fetch, then store, then setup. At
 * login, setupSifrantArtiklov and setupSifrantKupcev rebuild from the tables alone, first
 * refilling an empty table from the cached pages. Article setup also publishes the header row,
 * extra columns and lookup maps through GGlobals and DllData, and sets the static flag that warns
 * of unpriced articles.
 */
package si.valrinia.POS_local.entry;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentArticlesCodeList;
import si.valrinia.POS_local.data.persistent.GPersistentBuyersCodeList;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.ArticleCatalogue;
import si.valrinia.POS_local.data.sqlite.ArticleRowMapper;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.data.sqlite.PartnerRowMapper;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class FetchAndStoreSifrant {

    static final String TAG = "FetchAndStoreSifrantLog";

    public DllData sifrantArtiklov;
    public DllData sifrantKupcev;
    public ArrayList<Row> sifrantArtiklovDataRows;
    public ArrayList<Row> sifrantKupcevDataRows;
    /**
     * Filled from the cached users text by setupValriniaOperaters and matched against at login.
     */
    public ArrayList<ValriniaOperater> valriniaOperaters;

    /**
     * Static so EntryActivity can read it; true when the last article setup produced fewer data
     * rows than the table has articles.
     */
    static boolean thereAreArticlesWithNoPrice = false;

    /**
     * The downloaded text is cached before parsing, so a later login can rebuild the list without
     * a download.
     */
    public void fetchOperaters(IDataAccessor dataAccessor) throws Exception {
        String usersTxt = dataAccessor.DownloadFile("Users.txt");
        GPersistentString.Set("valrinia_operaterji", usersTxt);
        setupValriniaOperaters();
    }

    public void setupValriniaOperaters() {
        String storedUsersTxt = GPersistentString.Get("valrinia_operaterji");
        // An empty cache throws, and onVstop then falls back to an empty operator list.
        if (storedUsersTxt.equals(""))
            throw new RuntimeException("Valrinia operaterji cache was empty!");

        valriniaOperaters = new ArrayList<>(UsersTxt.parse(storedUsersTxt));
        storeOperatorsToDatabase();
    }

    /**
     * Each operator gets its list position as id, 0 for the first, and the whole table is
     * replaced; a failure is only logged, so the in-memory list stays usable.
     */
    public void storeOperatorsToDatabase() {
        try {
            ArrayList<OperatorRecord> records = new ArrayList<>();
            for (ValriniaOperater operater : valriniaOperaters) {
                records.add(OperatorRecord.imported(
                        records.size(),
                        operater.username,
                        operater.taxnum,
                        operater.admin));
            }
            OperatorStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).replaceAll(records);
            Log.d(TAG, "Stored " + records.size() + " operators in the database");
        } catch (Exception e) {
            Log.e(TAG, "Storing the operators in the database failed", e);
        }
    }

    /**
     * Only the first search hit is used, split on underscores, and its third part up to the first
     * dot gives the page count; a hit named "A_B_3.json" gives 3 pages, fetched as prefix +
     * "1_3.json", prefix + "2_3.json" and prefix + "3_3.json".
     */
    public void fetchSifrantAndStoreToPersistentStorage(IDataAccessor dataAccessor,
                                                        String sifrantFileStampFirstPart,
                                                        String sifrantType) throws Exception {

        List<String> list = dataAccessor.Search("", sifrantFileStampFirstPart);
        String[] parsedName = list.get(0).split("[_]");

        String fileStamp = parsedName[1];
        String pageNumberAndExtension = parsedName[2];

        String[] parsedPageNumberAndExtension = pageNumberAndExtension.split("[.]");

        int numberOfPages = Integer.parseInt(parsedPageNumberAndExtension[0]);

        // The page count is saved first, so the store methods later read exactly these pages.
        if(sifrantType.equals("artikli"))
            GPersistentArticlesCodeList.SetPages(numberOfPages);
        else if(sifrantType.equals("kupci"))
            GPersistentBuyersCodeList.SetPages(numberOfPages);

        // Pages are numbered from 1, and each is cached under its own number.
        for (int i = 1; i <= numberOfPages; i++) {
            Log.d(TAG, "Retrieving page " + i + " out of " + numberOfPages);
            String filename = "/" + sifrantFileStampFirstPart + i + "_" + numberOfPages + ".json";
            String sifrant = dataAccessor.DownloadFile(filename);

            if(sifrantType.equals("artikli"))
                GPersistentArticlesCodeList.Set(sifrant, i);
            else if(sifrantType.equals("kupci"))
                GPersistentBuyersCodeList.Set(sifrant, i);
        }

        // The new pages replace the table, then the in-memory list is rebuilt from that table.
        if(sifrantType.equals("artikli")) {
            storeArticlesToDatabase();
            setupSifrantArtiklov();
        }
        else if(sifrantType.equals("kupci")) {
            storePartnersToDatabase();
            setupSifrantKupcev();
        }
    }

    /**
     * Builds the article list from the table, never directly from the cached pages.
     */
    public void setupSifrantArtiklov() {
        ArticleStore articleStore = ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
        if (articleStore.count() == 0) {
            try {
                storeArticlesToDatabase();
            } catch (RuntimeException e) {
                // Already logged; only an import reports it, the list is built from the table.
            }
        }

        List artikli = articleStore.getAll();
        // With an empty table while articles are provisioned for import, the previous list and
        // flag are kept.
        if (artikli.isEmpty() && Provisioning.imports(ProvisionedItem.ARTICLES)) {
            Log.d(TAG, "The articles table is empty, the sifrant artiklov is left as it was");
            return;
        }

        sifrantArtiklov = ArticleRowMapper.toSifrant(artikli);

        GGlobals.sifrantArtiklovHeaderRow = sifrantArtiklov.rows.get(0);
        // rows includes the header, so 10 articles with 11 rows leave the flag false, and 10
        // articles with 10 rows set it.
        thereAreArticlesWithNoPrice = sifrantArtiklov.rows.size() - 1 < artikli.size();

        // These static steps run in this order after the list is assigned, and the lookup maps are
        // built last.
        DllData.separateHeaderAndDataRowsInSifrantArtiklov();
        DllData.addQuantityColumnToSifrantArtiklov();
        DllData.addCommentColumnToSifrantArtiklov();
        DllData.addDiscountColumnToSifrantArtiklov();

        GGlobals.buildArticleLookupMaps();
    }

    /**
     * Missing or empty pages are skipped, and if no rows result the table is kept. Failures are
     * logged and rethrown, so an import fails, while setup at login swallows them.
     */
    public void storeArticlesToDatabase() {
        try {
            int pages = GPersistentArticlesCodeList.GetPages();
            ArticleCatalogue catalogue = new ArticleCatalogue();

            for (int i = 1; i <= pages; i++) {
                String pageJson = GPersistentArticlesCodeList.Get(i);
                if (pageJson == null || pageJson.isEmpty())
                    continue;
                catalogue.addPage(GsonProvider.get().fromJson(pageJson, DllData.class));
            }

            if (catalogue.isEmpty()) {
                Log.d(TAG, "Article import produced no rows, the database is left alone");
                return;
            }

            ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).replaceAll(catalogue);
            Log.d(TAG, "Stored " + catalogue.size() + " articles in the database");
        } catch (Exception e) {
            Log.e(TAG, "Storing the articles in the database failed", e);
            throw new RuntimeException("Storing the articles in the database failed", e);
        }
    }

    /**
     * The header row of the first non-empty page configures the mapper for all pages, and each
     * partner's id is its position in the combined list.
     */
    public void storePartnersToDatabase() {
        try {
            ArrayList partners = new ArrayList<>();
            int pages = GPersistentBuyersCodeList.GetPages();
            PartnerRowMapper mapper = null;

            for (int i = 1; i <= pages; i++) {
                String pageJson = GPersistentBuyersCodeList.Get(i);
                if (pageJson == null || pageJson.isEmpty())
                    continue;

                DllData page = GsonProvider.get().fromJson(pageJson, DllData.class);
                if (page == null || page.rows == null || page.rows.isEmpty())
                    continue;
                // The first row of the first page is the header
                if (mapper == null)
                    mapper = new PartnerRowMapper(page.rows.get(0));

                // Starting at 1 skips each page's header; with 3 data rows per page, ids run 0 to
                // 2 on page 1 and 3 to 5 on page 2.
                for (int row = 1; row < page.rows.size(); row++)
                    partners.add(mapper.toRecord(page.rows.get(row), partners.size()));
            }

            // An import that yields no partners keeps the existing table.
            if (partners.isEmpty()) {
                Log.d(TAG, "Partner import produced no rows, the database is left alone");
                return;
            }

            PartnerStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).replaceAll(partners);
            Log.d(TAG, "Stored " + partners.size() + " partners in the database");
        } catch (Exception e) {
            Log.e(TAG, "Storing the partners in the database failed", e);
            throw new RuntimeException("Storing the partners in the database failed", e);
        }
    }

    /**
     * Refills an empty table like the article setup, but the list is always rebuilt, even from an
     * empty table.
     */
    public void setupSifrantKupcev() {
        PartnerStore partnerStore = PartnerStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
        if (partnerStore.count() == 0) {
            try {
                storePartnersToDatabase();
            } catch (RuntimeException e) {
                // Already logged; only an import reports it, the list is built from the table.
            }
        }

        List partners = partnerStore.getAll();
        if (partners.isEmpty())
            Log.d(TAG, "The partners table is empty, the sifrant kupcev holds only its header");

        sifrantKupcev = PartnerRowMapper.toSifrant(partners);
        // Row 0 is the header and is published through GGlobals.
        GGlobals.sifrantKupcevHeaderRow = sifrantKupcev.rows.get(0);
    }

}
