/*
 * Gson maps each field to the capitalised JSON key in its SerializedName. The constructor takes
 * every field, and deepCopy builds a new Column from the same values. Only value is private, read
 * and written through getValue and setValue, which OrderListHelper uses to find and change cells.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import com.google.gson.annotations.SerializedName;

/**
 * A cell of a code-list row: its value and how the table shows it.
 */
public class Column {

    @SerializedName("BackgroundColor")
    public String backgroundColor;

    @SerializedName("Bold")
    public boolean bold;

    @SerializedName("ForegroundColor")
    public String foregroundColor;

    @SerializedName("HorizontalAlignment")
    public String horizontalAlignment;

    /** "Header" or "Normal". */
    @SerializedName("Type")
    public String type;

    @SerializedName("Value")
    private String value;

    @SerializedName("VerticalAlignment")
    public String verticalAlignment;

    public Column(String backgroundColor, boolean bold, String foregroundColor, String horizontalAlignment,
                  String type, String value, String verticalAlignment) {
        this.backgroundColor = backgroundColor;
        this.bold = bold;
        this.foregroundColor = foregroundColor;
        this.horizontalAlignment = horizontalAlignment;
        this.type = type;
        this.value = value;
        this.verticalAlignment = verticalAlignment;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The fields are strings and a boolean, so copying them is enough: a later setValue on either
     * Column leaves the other unchanged.
     */
    public Column deepCopy() {
        return new Column(backgroundColor, bold, foregroundColor, horizontalAlignment, type, value, verticalAlignment);
    }
}
