package si.valrinia.POS_local.valrinia_sync;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * JSON that the POS sends to Valrinia after billing a table.
 * <p>
 * It also carries the FURS fiscal data of the bill, so Valrinia can cross-check it.
 */
public final class MizaCloseRequest {

    /** Version of the file format. */
    public static final int VERSION = 1;

    /**
     * Every request carries the format version, so the reader can tell which layout it has.
     */
    @SerializedName("Version")
    public int version = VERSION;

    /** Unique id of the request. */
    @SerializedName("Id")
    public String id = "";

    @SerializedName("TableNumber")
    public int tableNumber;

    @SerializedName("Device")
    public String device = "";

    /** Sender tax number. */
    @SerializedName("TaxNumber")
    public String taxNumber = "";

    /** FURS receipt identification: BusinessPremiseId-ElectronicDeviceId-InvoiceNumber. */
    @SerializedName("Invoice")
    public String invoice = "";

    /** Moment of billing. */
    @SerializedName("IssuedAt")
    public String issuedAt = "";

    /**
     * ReadAt of the state the POS last read.
     */
    @SerializedName("ReadAt")
    public String readAt = "";

    @SerializedName("Lines")
    public List<Line> lines = new ArrayList<>();

    /**
     * Builds a request from the order lines ({@link Row}). Separator rows are not lines and are skipped.
     */
    public static MizaCloseRequest of(int tableNumber,
                                      String device,
                                      String taxNumber,
                                      String invoice,
                                      String issuedAt,
                                      String readAt,
                                      List<Row> rows) {
        MizaCloseRequest request = new MizaCloseRequest();
        // A fresh random id per request. MizaClosing.fileName uses its first 8 characters to keep
        // file names apart.
        request.id = UUID.randomUUID().toString();
        request.tableNumber = tableNumber;
        request.device = nullToEmpty(device);
        request.taxNumber = nullToEmpty(taxNumber);
        request.invoice = nullToEmpty(invoice);
        request.issuedAt = nullToEmpty(issuedAt);
        // Every text field is made non-null, so the JSON always holds a string for it.
        request.readAt = nullToEmpty(readAt);

        if (rows != null) {
            for (Row row : rows) {
                // Null rows are skipped as well as separators, so there can be fewer lines than
                // rows.
                if (row == null || OrderLines.isSeparator(row)) {
                    continue;
                }
                // row columns: 0 code, 1 name, 3 barcode, 7 quantity, 8 comment
                Line line = new Line();
                line.barcode = OrderLines.get(row, 3);
                line.code = OrderLines.get(row, 0);
                line.name = OrderLines.get(row, 1);
                // The quantity text may use a decimal comma, and unreadable text becomes 0 instead
                // of failing.
                line.quantity = MizaLineKey.number(OrderLines.get(row, 7));
                // The price sent is already net of the line discount, e.g. 1000 cents at 10 %
                // gives 900.
                line.unitPriceCents = MizaLineKey.netCents(row);
                line.comment = OrderLines.get(row, 8);
                request.lines.add(line);
            }
        }
        return request;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * One billed item. When built by of(), its text fields are never null.
     */
    public static final class Line {
        @SerializedName("Barcode")
        public String barcode = "";
        @SerializedName("Code")
        public String code = "";
        @SerializedName("Name")
        public String name = "";
        @SerializedName("Quantity")
        public double quantity;
        /** Net of discount. */
        @SerializedName("UnitPriceCents")
        public long unitPriceCents;
        @SerializedName("Comment")
        public String comment = "";
    }
}
