package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Collects the article records of a Šifrant artiklov download page by page. The first row of the first
 * page is taken as the header that fixes the column positions for every later page.
 */
public class ArticleCatalogue {

    private Row header;
    private ArticleRowMapper mapper;

    private final List<ArticleRecord> articles = new ArrayList<>();

    /**
     * Folds one downloaded page into the records collected so far. The first row of every page is
     * skipped as a header; the first page's header fixes the column positions for the whole sheet.
     */
    public void addPage(DllData page) {
        // A null or empty page changes nothing, so it can neither set the header nor add records.
        if (page == null || page.rows == null || page.rows.isEmpty()) {
            return;
        }
        // Only the first non-empty page fixes the mapper. Header rows of later pages are dropped
        // without a check, even if their columns differ.
        if (header == null) {
            header = page.rows.get(0);
            mapper = new ArticleRowMapper(header);
        }
        for (int i = 1; i < page.rows.size(); i++) {
            // The running size numbers ord across pages: two pages of three data rows each give
            // 0..5.
            articles.add(mapper.toRecord(page.rows.get(i), articles.size()));
        }
    }

    /** True while nothing has been collected yet. */
    public boolean isEmpty() {
        return articles.isEmpty();
    }

    /** How many articles have been collected. */
    public int size() {
        return articles.size();
    }

    /** The articles collected so far, in the sheet's own order. */
    public List<ArticleRecord> getArticles() {
        // This is the live list, so it keeps growing as later pages arrive.
        return articles;
    }

    /** The sheet's header row, or {@code null} before a page has arrived. */
    public Row getHeader() {
        return header;
    }
}
