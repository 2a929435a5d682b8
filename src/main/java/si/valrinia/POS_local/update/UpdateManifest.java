package si.valrinia.POS_local.update;

import java.util.Map;

import si.valrinia.POS_local.BuildConfig;

/**
 * What the published update manifest says about the newest released build:
 * a map of application keys to version strings.
 */
public class UpdateManifest {

    /**
     * The only entry read from the map; every other key is ignored.
     */
    private static final String KEY = BuildConfig.UPDATE_VERSION_KEY;

    private final Map<String, String> versions;

    public UpdateManifest(Map<String, String> versions) {
        this.versions = versions;
    }

    /** The newest version published, or "" if the manifest does not say. */
    public String getVersion() {
        // A missing map and a missing key both give "", and isUsable reports that as false.
        if (versions == null) {
            return "";
        }
        String value = versions.get(KEY);
        // Trimmed, so " 3.2.1 " reads as "3.2.1".
        return value == null ? "" : value.trim();
    }

    /** The key the version is filed under -- we only ever read our own entry. */
    public String getKey() {
        return KEY;
    }

    /** True only when the manifest carries something {@link VersionNumber} can use. */
    public boolean isUsable() {
        return VersionNumber.isParseable(getVersion());
    }
}
