package si.valrinia.POS_local.data.persistent;

/**
 * The downloaded pages of the articles list (JSON), kept so that the database can be filled again
 * from them. Pages are numbered from 1.
 */
public class GPersistentArticlesCodeList {

    public static final String PREF = "PREF_ARTICLES_CODE_LIST";

    private static final String KEY_PAGES = "pages";

    public static synchronized int GetPages()
    {
        // 0 until pages have been downloaded.
        String pages = GPersistentString.Get(PREF, KEY_PAGES);
        return pages.isEmpty() ? 0 : Integer.parseInt(pages);
    }

    public static synchronized void SetPages(int pages)
    {
        GPersistentString.Set(PREF, KEY_PAGES, String.valueOf(pages));
    }

    public static synchronized String Get(int page)
    {
        // Returns an empty string for a page that was never stored.
        return GPersistentString.Get(PREF, "page_" + page);
    }

    public static synchronized void Set(String pageJson, int page)
    {
        GPersistentString.Set(PREF, "page_" + page, pageJson);
    }
}
