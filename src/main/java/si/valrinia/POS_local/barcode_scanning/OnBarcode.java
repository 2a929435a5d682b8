package si.valrinia.POS_local.barcode_scanning;

/** A barcode was read. */
public interface OnBarcode {
    void onBarcode(String value);
}
