package si.valrinia.POS_local.common;

import java.util.Set;

import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentAppMode;
import si.valrinia.POS_local.data.persistent.GPersistentProvisioning;

/**
 * Where this device stands in onboarding: activated yet, answered yet, and which
 * kinds of record were chosen for import.
 *
 * <p>Stateless beyond {@link GPersistentProvisioning} / {@link GPersistentApiKey} /
 * {@link GPersistentAppMode}; every call re-reads persistence.
 */
public final class Provisioning {

    private Provisioning() {}

    /** Has a key been entered and accepted — irrespective of whether any data was brought in? */
    public static boolean isActivated() {
        return current().isActivated();
    }

    /** Has the choose-screen been answered at least once? */
    public static boolean isChosen() {
        return current().isChosen();
    }

    /** Should {@code item} be brought on board on this device? */
    public static boolean imports(ProvisionedItem item) {
        return current().imports(item);
    }

    /** Was nothing chosen for import? */
    public static boolean importsNothing() {
        return current().importsNothing();
    }

    /** Same answer as {@link #importsNothing()}. */
    public static boolean keepsDataOnDevice() {
        return importsNothing();
    }

    /** The chosen import set. */
    public static Set<ProvisionedItem> imported() {
        return current().imported();
    }

    /** Persists the given selection as the answer. */
    public static void record(Set<ProvisionedItem> items) {
        GPersistentProvisioning.Set(ProvisioningState.answered(items).toCsv());
    }

    /** Whether this build asks the question at all: only fiscalizing builds do. */
    public static boolean isAskedHere() {
        return Product.fiscalizes();
    }

    private static ProvisioningState current() {
        return ProvisioningState.of(
                GPersistentProvisioning.RecordExists(),
                GPersistentProvisioning.GetImported(),
                !GPersistentApiKey.Get().isEmpty(),
                GPersistentAppMode.Get());
    }
}
