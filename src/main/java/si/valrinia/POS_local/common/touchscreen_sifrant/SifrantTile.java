package si.valrinia.POS_local.common.touchscreen_sifrant;

/** A tile of a category: an article code with the label shown on it. */
public class SifrantTile {

    private String code;
    private String label;
    private boolean hidden;
    /** No local article carries the code; worked out again on every load. */
    private transient boolean missing;

    public SifrantTile(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /** These getters never return null; a missing value reads as "". */
    public String getCode() { return code == null ? "" : code; }
    public String getLabel() { return label == null ? "" : label; }
    public void setLabel(String label) { this.label = label; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public boolean isMissing() { return missing; }
    public void setMissing(boolean missing) { this.missing = missing; }
}
