package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

/**
 * Z-report storage. A report covers the orders of the current business year
 * that are not yet assigned to a report; with no such orders there is no report.
 */
public interface ZReportStore {

    /** @return the report for the unassigned orders of this year, or {@code null} when there are none. */
    ZReport pending();

    /**
     * Stores the pending report and assigns its orders to it in one transaction,
     * or returns {@code null} when nothing is pending.
     */
    ZReport createNext();

    /** Every Z report of the current business year, newest first. */
    List<ZReport> getAll();

    /** Marks the report as exported. */
    void markExported(long zReportId);

    /** Holds the shared {@link ZReportStore} instance. */
    public static class Factory {
        /**
         * The first caller sets this instance, which is built from the application context, and
         * later callers share it.
         */
        private static ZReportStore instance = null;

        public static synchronized ZReportStore getStore(Context context) {
            if (instance == null)
                instance = new ZReportStoreSql(context.getApplicationContext());
            return instance;
        }

        /** Drops the shared instance, so the next call creates a new one. */
        public static synchronized void resetInstance() {
            // Callers that still hold the old store keep using it. Only later calls to getStore()
            // get a new one.
            instance = null;
        }
    }

    /** One Z report with the document-number ranges it covers. */
    public static class ZReport {

        /** 0 when the report has not been stored yet. */
        public long id;

        /**
         * This number counts within businessYear. The first report of a year gets 1.
         */
        public int number;

        public String issuedAt;

        public boolean exported;

        public int businessYear;

        /** 0 when the period had no document of this type. */
        public int firstRacun;

        public int lastRacun;

        public int firstDobavnica;

        public int lastDobavnica;

        /** The period produced no orders at all. */
        public boolean isEmpty() {
            // Zero stands for "none", which relies on stored document numbers never being 0.
            return firstRacun == 0 && lastRacun == 0
                && firstDobavnica == 0 && lastDobavnica == 0;
        }
    }
}
