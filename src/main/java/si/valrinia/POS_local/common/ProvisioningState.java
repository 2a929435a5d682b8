package si.valrinia.POS_local.common;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Where a device stands in onboarding, derived from persisted facts.
 */
public final class ProvisioningState {

    /** App mode value that marks a standalone setup. */
    public static final String LEGACY_MODE_STANDALONE = "standalone";

    private final boolean activated;
    private final boolean chosen;
    private final Set<ProvisionedItem> imported;

    private ProvisioningState(boolean activated, boolean chosen, Set<ProvisionedItem> imported) {
        this.activated = activated;
        this.chosen = chosen;
        this.imported = imported;
    }

    /**
     * Derives the state from what is persisted.
     *
     * @param recordExists     whether the choose-screen has been answered at all
     * @param importedCsv      stored import set; ignored when {@code recordExists} is false
     * @param hasApiKey        whether an API key has been accepted
     * @param appMode          stored app mode value
     */
    public static ProvisioningState of(boolean recordExists, String importedCsv, boolean hasApiKey, String appMode) {
        if (recordExists) {
            return new ProvisioningState(hasApiKey, true, parse(importedCsv));
        }

        // Unanswered standalone mode: not activated, nothing imported.
        if (LEGACY_MODE_STANDALONE.equals(appMode)) {
            return new ProvisioningState(false, false, EnumSet.noneOf(ProvisionedItem.class));
        }

        // Activated without a stored answer: treated as having answered "import everything".
        if (hasApiKey) {
            return new ProvisioningState(true, true, EnumSet.allOf(ProvisionedItem.class));
        }

        // No key and no answer.
        return new ProvisioningState(false, false, EnumSet.noneOf(ProvisionedItem.class));
    }

    /**
     * The state produced by confirming the choose-screen. An empty selection is an
     * answer too.
     */
    public static ProvisioningState answered(Set<ProvisionedItem> selection) {
        Set<ProvisionedItem> items = EnumSet.noneOf(ProvisionedItem.class);

        if (selection != null) items.addAll(selection);

        return new ProvisioningState(true, true, items);
    }

    /** Has a key been entered and accepted — irrespective of whether any data was brought in? */
    public boolean isActivated() {
        return activated;
    }

    /** Has the choose-screen been answered at least once? */
    public boolean isChosen() {
        return chosen;
    }

    /** Should {@code item} be brought on board on this device? */
    public boolean imports(ProvisionedItem item) {
        return imported.contains(item);
    }

    /** Was nothing chosen for import? */
    public boolean importsNothing() {
        return imported.isEmpty();
    }

    /** The chosen import set, read-only. */
    public Set<ProvisionedItem> imported() {
        return Collections.unmodifiableSet(imported);
    }

    /** Canonical CSV in enum order, so the same choice always gives the same string. */
    public String toCsv() {
        StringBuilder csv = new StringBuilder();

        for (ProvisionedItem item : ProvisionedItem.values()) {
            if (!imported.contains(item)) continue;

            if (csv.length() > 0) csv.append(',');
            csv.append(item.key);
        }

        return csv.toString();
    }

    private static Set<ProvisionedItem> parse(String csv) {
        Set<ProvisionedItem> items = EnumSet.noneOf(ProvisionedItem.class);

        if (csv == null) return items;

        for (String key : csv.split(",")) {
            ProvisionedItem item = ProvisionedItem.byKey(key.trim());
            if (item != null) items.add(item);
        }

        return items;
    }
}
