/*
 * Carries the text fields of one grid button: colour strings, name, grid position, tag, value and
 * extra. All but index are fixed at construction; the grid renumbers buttons through setIndex.
 * writeToParcel and CREATOR both follow constructor order, so a new field must go in the same
 * place in all three.
 */
package si.valrinia.POS_local.common.elements_fragment.pojos;

import android.os.Parcel;
import android.os.Parcelable;

/** One button of an ElementsGrid: a table, a category or an article. */
public class Table implements Parcelable {

    private final String bgColor;
    private final String name;
    private final String textColor;
    /** Position in the grid, written by the grid. */
    private String index;
    /** The article code for an article, LAST_BUTTON for the grid's last button. */
    private final String tag;
    /**
     * value and extra have no getters here; they are only carried through parceling.
     */
    private final String value;
    private final String extra;

    public Table(String bgColor, String name, String textColor, String index, String tag, String value, String extra) {
        this.bgColor = bgColor;
        this.name = name;
        this.textColor = textColor;
        this.index = index;
        this.tag = tag;
        this.value = value;
        this.extra = extra;
    }

    public String getBgColor() { return bgColor; }
    public String getName() { return name; }
    public String getTextColor() { return textColor; }
    public String getIndex() { return index; }
    /**
     * Stores the number as text: setIndex(3) makes getIndex return "3".
     */
    public void setIndex(int index) { this.index = String.valueOf(index); }
    public String getTag() { return tag; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(bgColor);
        out.writeString(name);
        out.writeString(textColor);
        out.writeString(index);
        out.writeString(tag);
        out.writeString(value);
        out.writeString(extra);
    }

    public static final Creator<Table> CREATOR = new Creator<Table>() {
        @Override
        public Table createFromParcel(Parcel in) {
            // The arguments are read left to right, in the order writeToParcel wrote them.
            return new Table(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public Table[] newArray(int size) { return new Table[size]; }
    };
}
