package si.valrinia.POS_local.data.sqlite.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer snapshot stored with an order.
 * <p>
 * {@link #values} holds the partner row's cells in column order.
 **/
public class ParsedPartner {
    public String name;
    public String code;
    public final List<String> values = new ArrayList<>();

    /** True when the partner has neither a name nor a code. */
    public boolean isEmpty() {
        // A name or code made only of whitespace counts as missing.
        return (name == null || name.trim().isEmpty())
            && (code == null || code.trim().isEmpty());
    }
}
