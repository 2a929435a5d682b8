package si.valrinia.POS_local.sifranti.sifrantArtiklov;

/** A row of a code list was chosen; the index is into the whole list (row 0 is the header). */
public interface OnSelectedCallback {
    void onSelected(int originalIndex);
}
