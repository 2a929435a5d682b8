/*
 * Holds a fixed pair of colour ints so that it can travel in a Bundle or Intent: writeToParcel
 * writes the background colour, then the text colour, and CREATOR reads them back in that same
 * order.
 */
package si.valrinia.POS_local.common.elements_fragment.pojos;

import android.os.Parcel;
import android.os.Parcelable;

/** A background and text colour pair for a grid button. */
public class ColorCombination implements Parcelable {

    private final int backgroundColor;
    private final int textColor;

    public ColorCombination(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(backgroundColor);
        out.writeInt(textColor);
    }

    public static final Creator<ColorCombination> CREATOR = new Creator<ColorCombination>() {
        @Override
        public ColorCombination createFromParcel(Parcel in) { return new ColorCombination(in.readInt(), in.readInt()); }

        @Override
        public ColorCombination[] newArray(int size) { return new ColorCombination[size]; }
    };
}
