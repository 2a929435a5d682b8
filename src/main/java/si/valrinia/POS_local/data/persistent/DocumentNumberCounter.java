/*
 * Hands out consecutive document numbers for one document type. It combines the highest number
 * already stored for that type with an optional start chosen per type and year. get initialises
 * lazily from the Source, next either increments the cached number or re-initialises after a year
 * change, and set moves the count to a chosen value but never below a number already issued. All
 * three synchronize on the counter instance.
 */
package si.valrinia.POS_local.data.persistent;

import java.util.Calendar;

import si.valrinia.POS_local.data.sqlite.OrderStore;

class DocumentNumberCounter
{
    /** Sentinel označuje, da števec še ni inicializiran. */
    private static final int UNSET = Integer.MIN_VALUE;

    /** Holds the number chosen with set(), per document type, as "year:number". */
    private static final String PREF = "PREF_CURRENT_INVOICE_NUMBER";

    /**
     * Production Source: the last number comes from the order store, the year from the device
     * calendar, and the chosen start from preferences keyed by document type.
     */
    private static final Source DATABASE = new Source()
    {
        @Override
        public int lastNumber(String documentType)
        {
            return OrderStore.Factory.getStore(null).lastNumber(documentType);
        }

        @Override
        public int currentYear()
        {
            return Calendar.getInstance().get(Calendar.YEAR);
        }

        @Override
        public int chosenStart(String documentType, int year)
        {
            String stored = GPersistentString.Get(PREF, documentType);
            // A stored start counts only in the year it was saved for: "Y:150" read in year Y
            // gives 150, while any other year or an empty value gives 0.
            return stored.startsWith(year + ":") ? Integer.parseInt(stored.substring(stored.indexOf(':') + 1)) : 0;
        }

        @Override
        public void choose(String documentType, int year, int number)
        {
            GPersistentString.Set(PREF, documentType, year + ":" + number);
        }
    };

    private final String documentType;
    private final Source source;

    private int number = UNSET;
    private int cachedYear;

    DocumentNumberCounter(String documentType)
    {
        this(documentType, DATABASE);
    }

    DocumentNumberCounter(String documentType, Source source)
    {
        this.documentType = documentType;
        this.source = source;
    }

    synchronized int get()
    {
        init();
        return number;
    }

    synchronized void next()
    {
        // A change of year makes init reload from the source instead of continuing the old count.
        if (number != UNSET && source.currentYear() == cachedYear)
            number++;
        else
            init();
    }

    synchronized void set(int number)
    {
        // As in init(), a number already issued is never taken again: the count goes on after it.
        this.number = Math.max(number, source.lastNumber(documentType) + 1);
        this.cachedYear = source.currentYear();
        // Kept, so that the chosen start also holds after a restart.
        source.choose(documentType, cachedYear, number);
    }

    private void init()
    {
        int currentYear = source.currentYear();
        if (number == UNSET || currentYear != cachedYear)
        {
            int lastNumber = source.lastNumber(documentType);
            // Example: last issued 41 and chosen start 100 gives 100; nothing issued and no chosen
            // start gives 1.
            number = Math.max((lastNumber > 0) ? lastNumber + 1 : 1, source.chosenStart(documentType, currentYear));
            cachedYear = currentYear;
        }
    }

    interface Source
    {
        int lastNumber(String documentType);
        int currentYear();
        int chosenStart(String documentType, int year);
        void choose(String documentType, int year, int number);
    }
}
