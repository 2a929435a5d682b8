/*
 * Holds a code list's table as Gson fills it from the "Rows" and "ColumnWidths" fields, along with
 * static helpers that change the shared article code list held by EntryActivity. Each column
 * helper appends a width of 100 and a header cell to row 0, so calling one twice adds two columns.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import si.valrinia.POS_local.entry.EntryActivity;

public class DllData {

    @SerializedName("Rows")
    public ArrayList<Row> rows;

    @SerializedName("ColumnWidths")
    public ArrayList<Integer> columnWidths;


    public static void separateHeaderAndDataRowsInSifrantArtiklov() {
        // The data-row field is pointed at the same list as rows, so row 0 is included in it as
        // well.
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklovDataRows = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;
    }

    public static void addQuantityColumnToSifrantArtiklov() {
        // The width and the header cell are appended together so that the width list and row 0
        // keep the same column count; the other rows do not grow.
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.columnWidths.add(100);
        Column part = new Column("#ffffff",false,"#000000","left","Header","Količina","middle");
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.get(0).columns.add(part);
    }

    public static void addCommentColumnToSifrantArtiklov() {
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.columnWidths.add(100);
        Column part = new Column("#ffffff",false,"#000000","left","Header","Komentar","middle");
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.get(0).columns.add(part);
    }

    public static void addDiscountColumnToSifrantArtiklov() {
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.columnWidths.add(100);
        Column part = new Column("#ffffff",false,"#000000","left","Header","Popust","middle");
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.get(0).columns.add(part);
    }

}
