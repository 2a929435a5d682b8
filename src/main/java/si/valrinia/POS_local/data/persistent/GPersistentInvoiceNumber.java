/*
 * Static access to one shared counter for the "racun" document type; Get, Next and Set delegate to
 * DocumentNumberCounter, which holds the numbering rules.
 */
package si.valrinia.POS_local.data.persistent;

public class GPersistentInvoiceNumber
{
    private static final DocumentNumberCounter counter = new DocumentNumberCounter("racun");

    public static Integer Get()
    {
        return counter.get();
    }

    public static void Next()
    {
        counter.next();
    }

    public static void Set(int invoiceNumber)
    {
        counter.set(invoiceNumber);
    }
}
