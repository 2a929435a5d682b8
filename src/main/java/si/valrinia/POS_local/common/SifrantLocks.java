package si.valrinia.POS_local.common;

/**
 * What the operator may change in the article and partner code lists. Records
 * imported from Valrinia are edited in Birokrat; on the till only in service
 * mode. An article sold this year keeps its name and can't be deleted, unless
 * in service mode.
 */
public class SifrantLocks {

    private final boolean serviceMode;
    private final boolean articlesImported;
    private final boolean partnersImported;

    private SifrantLocks(boolean serviceMode, boolean articlesImported, boolean partnersImported) {
        this.serviceMode = serviceMode;
        this.articlesImported = articlesImported;
        this.partnersImported = partnersImported;
    }

    /** A snapshot of the rules as they are now. */
    public static SifrantLocks current() {
        return new SifrantLocks(ServiceMode.isOn(),
                Provisioning.imports(ProvisionedItem.ARTICLES),
                Provisioning.imports(ProvisionedItem.PARTNERS));
    }

    public boolean canAddArticles() {
        return serviceMode || !articlesImported;
    }

    public boolean canEditArticles() {
        return serviceMode || !articlesImported;
    }

    public boolean canDeleteArticle(boolean soldThisYear) {
        return serviceMode || !soldThisYear;
    }

    public boolean canRenameArticle(boolean soldThisYear) {
        return serviceMode || !soldThisYear;
    }

    public boolean canEditPartner(boolean isLocal) {
        return serviceMode || isLocal || !partnersImported;
    }
}
