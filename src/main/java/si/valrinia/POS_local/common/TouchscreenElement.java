package si.valrinia.POS_local.common;

import java.util.List;

/** One element of the server touchscreen JSON: a group (element 0) with its tiles, or a tile. */
public class TouchscreenElement {

    private int element;
    private String sifra;
    private String opis;
    private int nCol;
    private List<TouchscreenElement> children;

    public int getElement() { return element; }
    public String getSifra() { return sifra; }
    public String getOpis() { return opis; }
    public int getnCol() { return nCol; }
    public List<TouchscreenElement> getChildren() { return children; }
}
