package si.valrinia.POS_local.common;

/**
 * A kind of record that provisioning may bring onto the till.
 */
public enum ProvisionedItem {

    ARTICLES("articles"),
    PARTNERS("partners"),
    OPERATORS("operators"),
    LAYOUT("layout");

    /** Key in the persisted CSV. */
    public final String key;

    ProvisionedItem(String key) {
        this.key = key;
    }

    /** Resolves a key read back off disk, or {@code null} if we don't know it. */
    public static ProvisionedItem byKey(String key) {
        for (ProvisionedItem item : values()) {
            if (item.key.equals(key)) return item;
        }
        return null;
    }
}
