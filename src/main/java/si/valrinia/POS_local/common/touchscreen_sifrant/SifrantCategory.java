/*
 * Holds one named, coloured group of tiles; its string getters return an empty string in place of
 * null, and getTiles never returns null.
 */
package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.List;

/** A category of the touchscreen sifrant: a named, coloured group of tiles. */
public class SifrantCategory {

    private String id;
    /** Identifies the same server group across builds. */
    private String serverKey;
    private String name;
    /** "#RRGGBB", or empty for the palette colour. */
    private String color;
    private boolean hidden;
    private int nCol;
    private List<SifrantTile> tiles;

    /**
     * A new category starts with no tiles, is not hidden and has no colour, so getColor returns an
     * empty string until setColor is called.
     */
    public SifrantCategory(String id, String serverKey, String name, int nCol) {
        this.id = id;
        this.serverKey = serverKey;
        this.name = name;
        this.nCol = nCol;
        this.tiles = new ArrayList<>();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getServerKey() { return serverKey == null ? "" : serverKey; }
    public String getName() { return name == null ? "" : name; }
    public void setName(String name) { this.name = name; }
    public String getColor() { return color == null ? "" : color; }
    public void setColor(String color) { this.color = color; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public int getnCol() { return nCol; }

    public List<SifrantTile> getTiles() {
        // A null list is replaced with an empty one and kept in the field, so tiles added through
        // the returned list stay in the category.
        if (tiles == null) tiles = new ArrayList<>();
        return tiles;
    }
}
