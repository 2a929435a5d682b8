package si.valrinia.POS_local.valrinia_sync;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What is known about the open tables in Valrinia, as read from the state file.
 */
public class MizaState {

    /** Moment of reading. */
    @SerializedName("ReadAt")
    public String readAt = "";

    /** Name of the database that was read. */
    @SerializedName("Database")
    public String database = "";

    /**
     * Parsing may leave this null, and openTableNumbers allows for that.
     */
    @SerializedName("Tables")
    public List<MizaTable> tables = new ArrayList<>();

    /**
     * Numbers of all tables in the state.
     */
    public Set<Integer> openTableNumbers() {
        // Every listed table counts as open, whatever its lines, and repeated numbers collapse
        // into one.
        Set<Integer> numbers = new HashSet<>();
        if (tables != null) {
            for (MizaTable table : tables) {
                if (table != null) {
                    // A table without TableNumber keeps the default 0 and is reported as table 0.
                    numbers.add(table.tableNumber);
                }
            }
        }
        return numbers;
    }

    public static class MizaTable {
        @SerializedName("TableNumber")
        public int tableNumber;

        @SerializedName("TotalCents")
        public long totalCents;

        @SerializedName("Lines")
        public List<MizaLine> lines = new ArrayList<>();
    }

    public static class MizaLine {
        @SerializedName("ArticleCode")
        public String articleCode = "";
        @SerializedName("Name")
        public String name = "";
        @SerializedName("Quantity")
        public double quantity;
        @SerializedName("UnitPriceCents")
        public long unitPriceCents;

        /** Discount in percent. */
        @SerializedName("DiscountPct")
        public double discountPct;

        @SerializedName("LineTotalCents")
        public long lineTotalCents;

        @SerializedName("Comment")
        public String comment = "";

        @SerializedName("Source")
        public String source = "";
    }
}
