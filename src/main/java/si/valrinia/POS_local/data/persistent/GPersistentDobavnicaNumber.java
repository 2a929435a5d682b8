/*
 * Static access to one shared counter for the "dobavnica" document type; Get, Next and Set
 * delegate to DocumentNumberCounter, which holds the numbering rules.
 */
package si.valrinia.POS_local.data.persistent;

public class GPersistentDobavnicaNumber
{
    private static final DocumentNumberCounter counter = new DocumentNumberCounter("dobavnica");

    public static Integer Get()
    {
        return counter.get();
    }

    public static void Next()
    {
        counter.next();
    }

    public static void Set(int dobavnicaNumber)
    {
        counter.set(dobavnicaNumber);
    }
}
