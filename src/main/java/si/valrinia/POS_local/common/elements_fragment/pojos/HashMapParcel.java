/*
 * Wraps a HashMap so it can be put in a Bundle: writeToParcel writes it with Parcel.writeMap, and
 * CREATOR reads it back into a new map. Keys and values must be types a Parcel can write.
 */
package si.valrinia.POS_local.common.elements_fragment.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/** Carries a HashMap of parcelable values in a Bundle. */
public class HashMapParcel<K, V> implements Parcelable {

    private final HashMap<K, V> hashMap;

    public HashMapParcel(HashMap<K, V> hashMap) {
        this.hashMap = hashMap;
    }

    public HashMap<K, V> getHashMap() {
        return hashMap;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(hashMap);
    }

    @SuppressWarnings("rawtypes")
    public static final Creator<HashMapParcel> CREATOR = new Creator<HashMapParcel>() {
        @Override
        @SuppressWarnings("unchecked")
        public HashMapParcel createFromParcel(Parcel in) {
            // The class loader is used to rebuild Parcelable values; the generic types are lost,
            // so the result is a raw HashMapParcel.
            return new HashMapParcel(in.readHashMap(HashMapParcel.class.getClassLoader()));
        }

        @Override
        public HashMapParcel[] newArray(int size) { return new HashMapParcel[size]; }
    };
}
