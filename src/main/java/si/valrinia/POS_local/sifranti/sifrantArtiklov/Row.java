/*
 * Holds one code-list row as a list of Columns plus optional LinePricing, read by Gson from the
 * "Columns" and "Pricing" keys. It also offers a deep copy, first-match lookups over a list of
 * rows, and a separator-row factory.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import si.valrinia.POS_local.pricing.LinePricing;

/**
 * A row of a code list: its columns and optional pricing.
 */
public class Row {

    @SerializedName("Columns")
    public ArrayList<Column> columns;

    @SerializedName("Pricing")
    public LinePricing pricing;

    /**
     * Each column is copied through Column.deepCopy and the pricing through copy(). This requires
     * columns to be non-null.
     */
    public Row deepCopy(){
        Row newRow = new Row();
        newRow.columns = new ArrayList<>();

        for (Column column :
                this.columns) {
            Column newColumn = column.deepCopy();
            newRow.columns.add(newColumn);
        }

        // Copy LinePricing
        newRow.pricing = (this.pricing == null) ? null : this.pricing.copy();

        return newRow;
    }

    /**
     * Compares column 1 exactly, without trimming, and returns the first matching row or null. It
     * reads nothing from this row.
     */
    public Row getArticleByBarcode(ArrayList<Row> matchingRows, String barcode) {
        for (int i = 0; i < matchingRows.size(); i++) {

            Row isRow = matchingRows.get(i);
            String isBarcode = isRow.columns.get(1).getValue();

            if(isBarcode.equals(barcode)){
                return isRow;
            }
        }
        return null;
    }

    public Row getArticleByContentInColumn(ArrayList<Row> matchingRows, String contentToMatch, int columnIndex) {
        for (int i = 0; i < matchingRows.size(); i++) {

            Row isRow = matchingRows.get(i);
            String columnContent = isRow.columns.get(columnIndex).getValue();

            // Both sides are trimmed, so " 123 " matches "123".
            if(columnContent.trim().equals(contentToMatch.trim())){
                return isRow;
            }
        }
        return null;
    }

    public static Row createSeparation() {
        // separator row: a single column carrying the SEPARATION marker
        Row newRow = new Row();
        newRow.columns = new ArrayList<>();
        // The "SEPARATION" marker goes in the sixth constructor argument, and every other argument
        // is empty or false.
        newRow.columns.add(new Column("", false, "", "", "", "SEPARATION", ""));

        return newRow;
    }
}
