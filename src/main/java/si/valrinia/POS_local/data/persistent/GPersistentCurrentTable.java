package si.valrinia.POS_local.data.persistent;

/**
 * Index of the table whose order is open. 0 until a table is chosen.
 */
public class GPersistentCurrentTable {

    public static final String PREF = "PREF_CURRENT_TABLE";

    public static synchronized int Get()
    {
        String stored = GPersistentString.Get(PREF);
        return stored.isEmpty() ? 0 : Integer.parseInt(stored);
    }

    public static synchronized void Set(int tableIndex)
    {
        GPersistentString.Set(PREF, String.valueOf(tableIndex));
    }
}
